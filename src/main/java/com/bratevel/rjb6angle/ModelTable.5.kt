/*
 * Holds a fixed set of named ModelThrows values in one shared object, so other code can pick an
 * entry by property name instead of by lookup. Because it is a Kotlin object, a single instance
 * exists and is created on first access. Every member is a read-only val and the object has no
 * methods, so reading these properties is the only way to use it. The entries fall into two groups
 * by name prefix, COMPOSITE_ and ALOFT_.
 */
package com.bratevel.rjb6angle

object ModelTable {
    /**
     * The COMPOSITE_ group starts here. Each property is separate, so adding an entry means
     * declaring a new val here and giving it a value.
     */
    val COMPOSITE_AEROIC_INTERSTELLAR_ERAZOR: ModelThrows
    val COMPOSITE_CRG_AD_ASTRA: ModelThrows
    val COMPOSITE_CRG_TRINITY: ModelThrows
    val COMPOSITE_CRG_DS_PRODIGY: ModelThrows
    val COMPOSITE_CRG_LUNATIC: ModelThrows
    val COMPOSITE_CRG_EDGE_1500_X: ModelThrows
    val COMPOSITE_CRG_EDGE_2000_X: ModelThrows
    val COMPOSITE_CRG_INTERSTELLAR_2500_X: ModelThrows
    val COMPOSITE_CRG_INTERSTELLAR_2700_V: ModelThrows
    val COMPOSITE_CRG_INTERSTELLAR_PINO: ModelThrows
    val COMPOSITE_CRG_WHIRLWIND_1700_X: ModelThrows
    val COMPOSITE_CRG_WHIRLWIND_SCRATCHY: ModelThrows
    val COMPOSITE_CRG_STINGRAY_ENERGY: ModelThrows
    val COMPOSITE_CRG_TT_AURORA_2: ModelThrows
    val COMPOSITE_CRG_TT_ECHOES: ModelThrows
    val COMPOSITE_CRG_TT_ECHOES_3: ModelThrows
    val COMPOSITE_CRG_TT_ECHOES_EVO: ModelThrows
    val COMPOSITE_CRG_TT_ECLIPSE: ModelThrows
    val COMPOSITE_CRG_ARCUS: ModelThrows
    val COMPOSITE_CRG_AS_33_ME: ModelThrows
    val COMPOSITE_CRG_ASH_26: ModelThrows
    val COMPOSITE_CRG_ASH_31: ModelThrows
    val COMPOSITE_CRG_ASW_17: ModelThrows
    val COMPOSITE_CRG_ASW_27: ModelThrows
    val COMPOSITE_CRG_ASW_28_18: ModelThrows
    val COMPOSITE_CRG_BOCIAN: ModelThrows
    /**
     * Names that differ only in their trailing number groups, such as DG_1001_2_5 and DG_1001_3_6,
     * are independent properties, and nothing in this object links one to the other.
     */
    val COMPOSITE_CRG_DG_1001_2_5: ModelThrows
    val COMPOSITE_CRG_DG_1001_3_6: ModelThrows
    val COMPOSITE_CRG_DG_600_NEO_RACE: ModelThrows
    val COMPOSITE_CRG_DG_808S: ModelThrows
    val COMPOSITE_CRG_DIANA_2: ModelThrows
    val COMPOSITE_CRG_ETA_6_1: ModelThrows
    val COMPOSITE_CRG_FOKA_4: ModelThrows
    val COMPOSITE_CRG_FOX: ModelThrows
    val COMPOSITE_CRG_GLASFLUEGEL_304: ModelThrows
    val COMPOSITE_CRG_KA_8B: ModelThrows
    val COMPOSITE_CRG_MUE_13_BERGFALKE: ModelThrows
    val COMPOSITE_CRG_NIMBUS_4_5_1: ModelThrows
    val COMPOSITE_CRG_NIMBUS_4_10_5: ModelThrows
    val COMPOSITE_CRG_ORLIK_II_5_0: ModelThrows
    val COMPOSITE_CRG_ORLIK_II_6_0: ModelThrows
    val COMPOSITE_CRG_PILATUS_B4_3_0: ModelThrows
    val COMPOSITE_CRG_PILATUS_B4_4_5: ModelThrows
    val COMPOSITE_CRG_SHARK_6_0: ModelThrows
    val COMPOSITE_CRG_SHARK_7_2: ModelThrows
    val COMPOSITE_CRG_SWIFT: ModelThrows
    val COMPOSITE_CRG_VENTUS_2C: ModelThrows
    val COMPOSITE_CRG_VENTUS_3_4_8: ModelThrows
    val COMPOSITE_CRG_VENTUS_3_6_0: ModelThrows

    /**
     * The ALOFT_ group starts here. Some names, such as DIANA_2 and ASW_28_18, also appear under
     * COMPOSITE_, but those are distinct properties.
     */
    val ALOFT_ARMSOAR_KITE: ModelThrows
    val ALOFT_ARMSOAR_BAMF_2: ModelThrows
    val ALOFT_ARMSOAR_DEVIANT_2: ModelThrows
    val ALOFT_ARMSOAR_MD2: ModelThrows
    val ALOFT_ARMSOAR_E_DEVIANT_2: ModelThrows
    val ALOFT_ARMSOAR_FURY: ModelThrows
    val ALOFT_ARMSOAR_E_KITE: ModelThrows
    val ALOFT_ROYAL_DIANA_2: ModelThrows
    val ALOFT_ROYAL_ASW_28_18: ModelThrows
    val ALOFT_ROYAL_DG_1001: ModelThrows
    val ALOFT_ROYAL_DG_808: ModelThrows
    val ALOFT_VP_DJANGO_25: ModelThrows
}
