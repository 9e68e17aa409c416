/*
 * Declares a singleton that keeps one private ModelThrows slot for each named aircraft model,
 * grouped by maker and product line under section comments. No slot has a starting value, and only
 * code inside the object can set or read them, so any lookup must come after the matching slot has
 * been assigned.
 */
package com.bratevel.rjb6angle

/**
 * Kotlin builds this object once, on first access, and the JVM class initializer makes that single
 * creation thread-safe.
 */
object ModelTable {
	/**
	 * A lateinit slot has no default value. Reading it before it is assigned throws
	 * UninitializedPropertyAccessException, and code inside the object can test a slot first with
	 * ::NAME.isInitialized.
	 */
	private lateinit var ESPRIT_TOPMODEL_ELEMENT_3_5E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_ELITE_3_1E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_ELITE_V_3_1E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_FASCINATION_3_6E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_FLIP_3D: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_GRACIA_3_1E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_GRACIA_MAXI_3_5E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_GRAFAS_3_1E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_GRAFAS_MAXI_3_5E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_INDIAN_V_1_96E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_KULBUTIN_ELECTRO_3D: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_MARABU_2_75E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_MARABU_V_2_75E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_NIKE_2: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_PEGASUS_2E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_PEGASUS_V_2E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_PRELUDE_2_5E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_SAMSARA_3_2E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_SUPER_EASY_2E: ModelThrows
	/**
	 * This is a separate slot from the one above, so setting one leaves the other untouched.
	 */
	private lateinit var ESPRIT_TOPMODEL_SUPER_EASY_2E_V2: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_SUPER_FUN_1_3E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_SUPER_SPORT_2_35S_E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_SUPER_SPORT_3S_E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_SWEET_SPORT_1_8E: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_TWISTER: ModelThrows
	//<----| Gliders |----> 5
	private lateinit var ESPRIT_TOPMODEL_DISCUS_2A: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_DISCUS_2C: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_SWIFT_S_1_314: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_SWIFT_S_1_37: ModelThrows
	private lateinit var ESPRIT_TOPMODEL_VENTUS_2CX: ModelThrows
	//<----| Gliders (Let) |----> 6
	private lateinit var ESPRIT_LET_ASH_31_MI: ModelThrows
	private lateinit var ESPRIT_LET_DFS_HABICHT: ModelThrows
	private lateinit var ESPRIT_LET_DFS_REIHER_II: ModelThrows
	private lateinit var ESPRIT_LET_DG_1000: ModelThrows
	private lateinit var ESPRIT_LET_GO_3_MINIMOA: ModelThrows
	/**
	 * This is a separate slot from ESPRIT_TOPMODEL_VENTUS_2CX, and the two are set and read
	 * independently.
	 */
	private lateinit var ESPRIT_LET_VENTUS_2CX: ModelThrows
	//<----| E-Flite Models |----> 6
	private lateinit var HORIZON_EFLITE_CONSCENDO_2_0M: ModelThrows
	private lateinit var HORIZON_EFLITE_CONSCENDO_EVOLUTION_1_5M: ModelThrows
	private lateinit var HORIZON_EFLITE_NIGHT_RADIAN_2_0M: ModelThrows
	private lateinit var HORIZON_EFLITE_RADIAN_XL_2_6M: ModelThrows
	private lateinit var HORIZON_EFLITE_UMX_CONSCENDO: ModelThrows
	private lateinit var HORIZON_EFLITE_UMX_RADIAN: ModelThrows
	//<----| Phoenix Models |----> 2
	private lateinit var HORIZON_PHOENIX_BERGFALKE_3_3M: ModelThrows
	private lateinit var HORIZON_PHOENIX_HUNTER_ELECTRIC_4M: ModelThrows
	//<----| FMS Models |----> 4
	private lateinit var FMS_FOX_3000: ModelThrows
	private lateinit var FMS_ASW_17_2500: ModelThrows
	private lateinit var FMS_EASY_TRAINER_V2_1280: ModelThrows
	private lateinit var FMS_FOX_V2_2300: ModelThrows
}
