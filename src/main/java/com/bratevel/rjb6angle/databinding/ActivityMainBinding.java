/*
 * Gives typed references to the views of the activity_main layout, so callers can reach each
 * widget without repeated id lookups and casts. Callers get an instance from one of two paths. The
 * inflate methods inflate the layout, optionally attach it to a parent, and then hand its root to
 * bind. Callers that already hold an inflated root can call bind directly. bind finds each view by
 * id, casts it to its expected widget type, and throws if any is missing, so every public field is
 * non-null once an instance exists. All fields are final and are set once in the private
 * constructor, and the class keeps no other state.
 */
package com.bratevel.rjb6angle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bratevel.rjb6angle.R;

public final class ActivityMainBinding {

    /**
     * The top-level view of the inflated layout, which is the same object passed to bind, cast to
     * FrameLayout. Callers that inflate without attaching typically hand this view to the activity
     * as its content.
     */
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final ScrollView mainScroll;

    @NonNull
    public final Button checkUpdateButton;

    @NonNull
    public final Spinner languageSpinner;

    @NonNull
    public final Button homeButton;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextView findPlaneLabel;

    @NonNull
    public final Spinner brandDropdown;

    @NonNull
    public final TextView brandsText;

    @NonNull
    public final TextView favoritesText;

    @NonNull
    public final TextView aeromuraLinkText;

    @NonNull
    public final TextView skyparkLinkText;

    @NonNull
    public final TextView rcgroupsLinkText;

    @NonNull
    public final TextView aufwindLinkText;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final Button rescanButton;

    @NonNull
    public final TextView differentialText;

    @NonNull
    public final Button modelButton;

    @NonNull
    public final Button surfaceButton;

    @NonNull
    public final TextView selectedPlaneText;

    @NonNull
    public final Button exportButton;

    @NonNull
    public final Button slotsButton;

    @NonNull
    public final Button captureButton;

    @NonNull
    public final Button magicMuseButton;

    @NonNull
    public final ImageView modelThumbnail;

    @NonNull
    public final TextView targetText;

    @NonNull
    public final TextView shopLinkText;

    @NonNull
    public final TextView manufacturerLinkText;

    @NonNull
    public final TextView userPlaneManageText;

    @NonNull
    public final TextView setupCoreHeaderText;

    @NonNull
    public final TextView setupCoreText;

    @NonNull
    public final TextView setupJetiHeaderText;

    @NonNull
    public final TextView setupJetiText;

    @NonNull
    public final TextView setupCockpitHeaderText;

    @NonNull
    public final TextView setupCockpitText;

    @NonNull
    public final TextView setupSpektrumHeaderText;

    @NonNull
    public final TextView setupSpektrumText;

    @NonNull
    public final TextView manufacturerInviteText;

    @NonNull
    public final TextView emptyText;

    @NonNull
    public final LinearLayout sensorList;

    @NonNull
    public final LinearLayout ignoredSection;

    @NonNull
    public final LinearLayout betaDisclaimer;

    @NonNull
    public final Button betaDisclaimerButton;

    /**
     * Private, so bind is the only way to create an instance. It stores each argument without
     * checking it, because bind has already rejected nulls. Many parameters share the type
     * TextView, so swapping two arguments at the call in bind would still compile but would wire
     * fields to the wrong widgets.
     */
    private ActivityMainBinding(
            @NonNull FrameLayout root,
            @NonNull ScrollView mainScroll,
            @NonNull Button checkUpdateButton,
            @NonNull Spinner languageSpinner,
            @NonNull Button homeButton,
            @NonNull TextView subtitleText,
            @NonNull TextView findPlaneLabel,
            @NonNull Spinner brandDropdown,
            @NonNull TextView brandsText,
            @NonNull TextView favoritesText,
            @NonNull TextView aeromuraLinkText,
            @NonNull TextView skyparkLinkText,
            @NonNull TextView rcgroupsLinkText,
            @NonNull TextView aufwindLinkText,
            @NonNull TextView statusText,
            @NonNull Button rescanButton,
            @NonNull TextView differentialText,
            @NonNull Button modelButton,
            @NonNull Button surfaceButton,
            @NonNull TextView selectedPlaneText,
            @NonNull Button exportButton,
            @NonNull Button slotsButton,
            @NonNull Button captureButton,
            @NonNull Button magicMuseButton,
            @NonNull ImageView modelThumbnail,
            @NonNull TextView targetText,
            @NonNull TextView shopLinkText,
            @NonNull TextView manufacturerLinkText,
            @NonNull TextView userPlaneManageText,
            @NonNull TextView setupCoreHeaderText,
            @NonNull TextView setupCoreText,
            @NonNull TextView setupJetiHeaderText,
            @NonNull TextView setupJetiText,
            @NonNull TextView setupCockpitHeaderText,
            @NonNull TextView setupCockpitText,
            @NonNull TextView setupSpektrumHeaderText,
            @NonNull TextView setupSpektrumText,
            @NonNull TextView manufacturerInviteText,
            @NonNull TextView emptyText,
            @NonNull LinearLayout sensorList,
            @NonNull LinearLayout ignoredSection,
            @NonNull LinearLayout betaDisclaimer,
            @NonNull Button betaDisclaimerButton) {
        // Each assignment copies the parameter of the same name. Adding a view to this class needs
        // five matching edits: a field, a parameter here, an assignment, a lookup plus null check
        // in bind, and an argument in the same position at the constructor call.
        this.root = root;
        this.mainScroll = mainScroll;
        this.checkUpdateButton = checkUpdateButton;
        this.languageSpinner = languageSpinner;
        this.homeButton = homeButton;
        this.subtitleText = subtitleText;
        this.findPlaneLabel = findPlaneLabel;
        this.brandDropdown = brandDropdown;
        this.brandsText = brandsText;
        this.favoritesText = favoritesText;
        this.aeromuraLinkText = aeromuraLinkText;
        this.skyparkLinkText = skyparkLinkText;
        this.rcgroupsLinkText = rcgroupsLinkText;
        this.aufwindLinkText = aufwindLinkText;
        this.statusText = statusText;
        this.rescanButton = rescanButton;
        this.differentialText = differentialText;
        this.modelButton = modelButton;
        this.surfaceButton = surfaceButton;
        this.selectedPlaneText = selectedPlaneText;
        this.exportButton = exportButton;
        this.slotsButton = slotsButton;
        this.captureButton = captureButton;
        this.magicMuseButton = magicMuseButton;
        this.modelThumbnail = modelThumbnail;
        this.targetText = targetText;
        this.shopLinkText = shopLinkText;
        this.manufacturerLinkText = manufacturerLinkText;
        this.userPlaneManageText = userPlaneManageText;
        this.setupCoreHeaderText = setupCoreHeaderText;
        this.setupCoreText = setupCoreText;
        this.setupJetiHeaderText = setupJetiHeaderText;
        this.setupJetiText = setupJetiText;
        this.setupCockpitHeaderText = setupCockpitHeaderText;
        this.setupCockpitText = setupCockpitText;
        this.setupSpektrumHeaderText = setupSpektrumHeaderText;
        this.setupSpektrumText = setupSpektrumText;
        this.manufacturerInviteText = manufacturerInviteText;
        this.emptyText = emptyText;
        this.sensorList = sensorList;
        this.ignoredSection = ignoredSection;
        this.betaDisclaimer = betaDisclaimer;
        this.betaDisclaimerButton = betaDisclaimerButton;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and attachToParent false. The returned root is not attached
        // anywhere, and LayoutInflater ignores the layout_ attributes of the layout's top-level
        // element when it has no parent. The caller must place the root itself.
        return inflate(inflater, null, false);
    }

    /**
     * The parent is passed to LayoutInflater only so that it can build layout params for the root.
     * Attaching is done here by hand, and only when attachToParent is true and parent is non-null.
     * If attachToParent is true but parent is null, the view comes back unattached with no error.
     */
    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false on purpose. With true, LayoutInflater returns the parent instead
        // of the layout root, and bind would then search from the parent and cast the parent to
        // FrameLayout.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent && parent != null) {
            // Adding happens before bind runs. If bind then throws because a view is missing, the
            // inflated root stays attached to the parent.
            parent.addView(root);
        }
        // Both inflate overloads end here, so the checks in bind apply to freshly inflated layouts
        // as well as to roots supplied by callers.
        return bind(root);
    }

    /**
     * Resolves all views under root in one pass and then validates them together. It fails in one
     * of two ways. A ClassCastException is thrown if an id resolves to a view of another type. A
     * NullPointerException is thrown if an id is absent. It does not inflate anything, so root
     * must already contain the activity_main hierarchy.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View root) {
        // findViewById checks root itself and then its whole subtree. If an id occurs more than
        // once, the first match found is returned. A cast on a null result succeeds and yields
        // null, so a missing view reaches the null check below. A view of the wrong type throws
        // here instead.
        ScrollView mainScroll = (ScrollView) root.findViewById(R.id.mainScroll);
        Button checkUpdateButton = (Button) root.findViewById(R.id.checkUpdateButton);
        Spinner languageSpinner = (Spinner) root.findViewById(R.id.languageSpinner);
        Button homeButton = (Button) root.findViewById(R.id.homeButton);
        TextView subtitleText = (TextView) root.findViewById(R.id.subtitleText);
        TextView findPlaneLabel = (TextView) root.findViewById(R.id.findPlaneLabel);
        Spinner brandDropdown = (Spinner) root.findViewById(R.id.brandDropdown);
        TextView brandsText = (TextView) root.findViewById(R.id.brandsText);
        TextView favoritesText = (TextView) root.findViewById(R.id.favoritesText);
        TextView aeromuraLinkText = (TextView) root.findViewById(R.id.aeromuraLinkText);
        TextView skyparkLinkText = (TextView) root.findViewById(R.id.skyparkLinkText);
        TextView rcgroupsLinkText = (TextView) root.findViewById(R.id.rcgroupsLinkText);
        TextView aufwindLinkText = (TextView) root.findViewById(R.id.aufwindLinkText);
        TextView statusText = (TextView) root.findViewById(R.id.statusText);
        Button rescanButton = (Button) root.findViewById(R.id.rescanButton);
        TextView differentialText = (TextView) root.findViewById(R.id.differentialText);
        Button modelButton = (Button) root.findViewById(R.id.modelButton);
        Button surfaceButton = (Button) root.findViewById(R.id.surfaceButton);
        TextView selectedPlaneText = (TextView) root.findViewById(R.id.selectedPlaneText);
        Button exportButton = (Button) root.findViewById(R.id.exportButton);
        Button slotsButton = (Button) root.findViewById(R.id.slotsButton);
        Button captureButton = (Button) root.findViewById(R.id.captureButton);
        Button magicMuseButton = (Button) root.findViewById(R.id.magicMuseButton);
        ImageView modelThumbnail = (ImageView) root.findViewById(R.id.modelThumbnail);
        TextView targetText = (TextView) root.findViewById(R.id.targetText);
        TextView shopLinkText = (TextView) root.findViewById(R.id.shopLinkText);
        TextView manufacturerLinkText = (TextView) root.findViewById(R.id.manufacturerLinkText);
        TextView userPlaneManageText = (TextView) root.findViewById(R.id.userPlaneManageText);
        TextView setupCoreHeaderText = (TextView) root.findViewById(R.id.setupCoreHeaderText);
        TextView setupCoreText = (TextView) root.findViewById(R.id.setupCoreText);
        TextView setupJetiHeaderText = (TextView) root.findViewById(R.id.setupJetiHeaderText);
        TextView setupJetiText = (TextView) root.findViewById(R.id.setupJetiText);
        TextView setupCockpitHeaderText = (TextView) root.findViewById(R.id.setupCockpitHeaderText);
        TextView setupCockpitText = (TextView) root.findViewById(R.id.setupCockpitText);
        TextView setupSpektrumHeaderText = (TextView) root.findViewById(R.id.setupSpektrumHeaderText);
        TextView setupSpektrumText = (TextView) root.findViewById(R.id.setupSpektrumText);
        TextView manufacturerInviteText = (TextView) root.findViewById(R.id.manufacturerInviteText);
        TextView emptyText = (TextView) root.findViewById(R.id.emptyText);
        LinearLayout sensorList = (LinearLayout) root.findViewById(R.id.sensorList);
        LinearLayout ignoredSection = (LinearLayout) root.findViewById(R.id.ignoredSection);
        LinearLayout betaDisclaimer = (LinearLayout) root.findViewById(R.id.betaDisclaimer);
        Button betaDisclaimerButton = (Button) root.findViewById(R.id.betaDisclaimerButton);

        // Every view is required, with no optional ones. A layout variant selected by resource
        // qualifiers that omits any of these ids makes bind throw, even if the caller never
        // touches that view. Dropping a view from the layout therefore means also removing it from
        // this check, the lookups, the fields and the constructor.
        if (mainScroll == null || checkUpdateButton == null || languageSpinner == null
                || homeButton == null || subtitleText == null || findPlaneLabel == null
                || brandDropdown == null || brandsText == null || favoritesText == null || aeromuraLinkText == null
                || skyparkLinkText == null || rcgroupsLinkText == null || aufwindLinkText == null
                || statusText == null || rescanButton == null || differentialText == null
                || modelButton == null || surfaceButton == null || selectedPlaneText == null
                || exportButton == null || slotsButton == null || captureButton == null
                || magicMuseButton == null || modelThumbnail == null || targetText == null
                || shopLinkText == null || manufacturerLinkText == null || userPlaneManageText == null
                || setupCoreHeaderText == null || setupCoreText == null || setupJetiHeaderText == null
                || setupJetiText == null || setupCockpitHeaderText == null || setupCockpitText == null
                || setupSpektrumHeaderText == null || setupSpektrumText == null
                || manufacturerInviteText == null || emptyText == null || sensorList == null
                || ignoredSection == null || betaDisclaimer == null || betaDisclaimerButton == null) {
            // The message does not say which view was missing. To find it, check each id above
            // against the layout that was actually inflated for the current configuration.
            throw new NullPointerException("Missing required view in activity_main layout");
        }

        // The cast of root is not guarded. If the layout's top-level element is not a FrameLayout,
        // a ClassCastException is thrown here, after all the null checks have passed. The
        // arguments follow the constructor's parameter order one for one, from mainScroll through
        // betaDisclaimerButton.
        return new ActivityMainBinding((FrameLayout) root, mainScroll, checkUpdateButton,
                languageSpinner, homeButton, subtitleText, findPlaneLabel, brandDropdown, brandsText,
                favoritesText, aeromuraLinkText, skyparkLinkText, rcgroupsLinkText, aufwindLinkText,
                statusText, rescanButton, differentialText, modelButton, surfaceButton,
                selectedPlaneText, exportButton, slotsButton, captureButton, magicMuseButton,
                modelThumbnail, targetText, shopLinkText, manufacturerLinkText, userPlaneManageText,
                setupCoreHeaderText, setupCoreText, setupJetiHeaderText, setupJetiText,
                setupCockpitHeaderText, setupCockpitText, setupSpektrumHeaderText, setupSpektrumText,
                manufacturerInviteText, emptyText, sensorList, ignoredSection, betaDisclaimer,
                betaDisclaimerButton);
    }
}
