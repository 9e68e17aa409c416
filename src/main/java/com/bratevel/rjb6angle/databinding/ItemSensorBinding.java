/*
 * Holds the views of one sensor row from the item_sensor layout as final, non-null fields, so
 * callers reach its labels, value texts and buttons without repeating lookups. inflate builds the
 * layout and hands its root to bind, which finds each child by id and either returns a filled
 * holder or throws. The constructor is private, so instances come only from these two methods.
 */
package com.bratevel.rjb6angle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bratevel.rjb6angle.R;

public final class ItemSensorBinding {
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView sensorLabel;

  @NonNull
  public final TextView sensorState;

  @NonNull
  public final TextView angleValue;

  @NonNull
  public final LinearLayout bothValues;

  @NonNull
  public final TextView bothXValue;

  @NonNull
  public final TextView bothYValue;

  @NonNull
  public final TextView axisLabel;

  @NonNull
  public final TextView calibrationSummary;

  @NonNull
  public final Button calibrateButton;

  @NonNull
  public final Button deleteButton;

  private ItemSensorBinding(@NonNull LinearLayout root, @NonNull TextView sensorLabel,
      @NonNull TextView sensorState, @NonNull TextView angleValue,
      @NonNull LinearLayout bothValues, @NonNull TextView bothXValue, @NonNull TextView bothYValue,
      @NonNull TextView axisLabel, @NonNull TextView calibrationSummary,
      @NonNull Button calibrateButton, @NonNull Button deleteButton) {
    this.root = root;
    this.sensorLabel = sensorLabel;
    this.sensorState = sensorState;
    this.angleValue = angleValue;
    this.bothValues = bothValues;
    this.bothXValue = bothXValue;
    this.bothYValue = bothYValue;
    this.axisLabel = axisLabel;
    this.calibrationSummary = calibrationSummary;
    this.calibrateButton = calibrateButton;
    this.deleteButton = deleteButton;
  }

  @NonNull
  public static ItemSensorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes the call return the layout's own root rather than
    // the parent, which bind needs. The parent is still passed so the root's layout parameters are
    // resolved against it.
    View root = inflater.inflate(R.layout.item_sensor, parent, false);
    // When attachToParent is true but parent is null, the root is returned detached and no error
    // is raised.
    if (attachToParent && parent != null) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts the top view of an item_sensor layout, whether it was inflated here or elsewhere.
   */
  @NonNull
  public static ItemSensorBinding bind(@NonNull View rootView) {
    // The ten lookups run in order, and the first one that returns null breaks out of this labeled
    // block. That skips the return and falls through to the throw.
    missingId: {
      int id = R.id.sensorLabel;
      TextView sensorLabel = rootView.findViewById(id);
      if (sensorLabel == null) {
        break missingId;
      }

      id = R.id.sensorState;
      TextView sensorState = rootView.findViewById(id);
      if (sensorState == null) {
        break missingId;
      }

      id = R.id.angleValue;
      TextView angleValue = rootView.findViewById(id);
      if (angleValue == null) {
        break missingId;
      }

      id = R.id.bothValues;
      LinearLayout bothValues = rootView.findViewById(id);
      if (bothValues == null) {
        break missingId;
      }

      id = R.id.bothXValue;
      TextView bothXValue = rootView.findViewById(id);
      if (bothXValue == null) {
        break missingId;
      }

      id = R.id.bothYValue;
      TextView bothYValue = rootView.findViewById(id);
      if (bothYValue == null) {
        break missingId;
      }

      id = R.id.axisLabel;
      TextView axisLabel = rootView.findViewById(id);
      if (axisLabel == null) {
        break missingId;
      }

      id = R.id.calibrationSummary;
      TextView calibrationSummary = rootView.findViewById(id);
      if (calibrationSummary == null) {
        break missingId;
      }

      id = R.id.calibrateButton;
      Button calibrateButton = rootView.findViewById(id);
      if (calibrateButton == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      Button deleteButton = rootView.findViewById(id);
      if (deleteButton == null) {
        break missingId;
      }

      // The root view itself is cast, so bind expects the layout's top view to be a LinearLayout.
      // Any other view type raises ClassCastException here.
      return new ItemSensorBinding((LinearLayout) rootView, sensorLabel, sensorState, angleValue,
          bothValues, bothXValue, bothYValue, axisLabel, calibrationSummary, calibrateButton,
          deleteButton);
    }
    // This line is reached only after some lookup found nothing. The message names the layout but
    // not which view was missing.
    throw new NullPointerException("Missing required view in item_sensor layout");
  }
}
