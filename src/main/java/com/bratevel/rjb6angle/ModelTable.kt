/*
 * Groups a long, fixed set of read-only ModelThrows values, one per named model, inside one
 * singleton object, next to a nullable brand filter whose value is fixed at null. Every member is
 * private, so only code inside the object can read these values. Kotlin builds an object the first
 * time it is touched, setting its properties from top to bottom in the order they are declared. If
 * one entry is ever derived from another, the source must be declared above it. Fields are laid
 * out in runs that share a name prefix, so related entries stay next to each other.
 */
package com.bratevel.rjb6angle

/**
 * A Kotlin object has exactly one instance. The JVM sets up that instance once, on first access
 * and under class-initialization locking, so every caller sees the same fully built table with no
 * extra synchronization. Because nothing here can be reassigned, the table cannot change after
 * that first access.
 */
object ModelTable {

    /**
     * The value is declared as a private val set to null, so it is always null. Nothing can
     * reassign it, inside or outside the object. Any check of this filter against null therefore
     * takes its null branch every time. Giving it a non-null String is the only way to change that
     * outcome, and it would then apply to every reader in the object at once.
     */
    private val BRAND_FILTER : String? = null

    // ── Model table ──────────────────────────────────────────────────────

    private val LENTUS : ModelThrows
    /**
     * Each entry in this table is a private val of the non-null type ModelThrows. It gets exactly
     * one value while the object is initializing and keeps that same instance for as long as the
     * object exists. Because the type is not nullable, readers never need a null check on these
     * fields. Any new entry needs a ModelThrows value of its own, and its name must differ from
     * every other member of the object. Kotlin rejects two properties with the same name in one
     * scope.
     */
    private val AVALANCHE : ModelThrows
    private val SKYPARK_PRO : ModelThrows
    private val HERON : ModelThrows
    private val SOLIUS : ModelThrows
    private val EASYGLIDER4 : ModelThrows
    private val FUNRAY : ModelThrows
    private val ACROMASTER_PRO : ModelThrows
    private val EASYSTAR2 : ModelThrows
    private val FUNCUB : ModelThrows
    private val FUNJET : ModelThrows
    private val FUNJET_ULTRA : ModelThrows
    private val TWINSTAR2 : ModelThrows
    private val FUNRACER : ModelThrows
    private val FUNMAN : ModelThrows
    private val ALPINA_CARBOTEC : ModelThrows
    private val ANTARIS_CARBOTEC : ModelThrows
    private val FIESTA : ModelThrows
    private val SAPPHIRE : ModelThrows
    private val SCIROCCO_XS : ModelThrows
    private val SCIROCCO_S : ModelThrows
    private val SCIROCCO_L : ModelThrows
    private val SCIROCCO_XL : ModelThrows
    private val MONSUN_V2 : ModelThrows
    private val CALIMA : ModelThrows
    private val AMPLITUDE : ModelThrows
    private val EVOA : ModelThrows
    private val KRAT_II_PRO : ModelThrows
    private val ASW_15B : ModelThrows
    private val MDM1_FOX : ModelThrows
    private val PRESTIGE_3PK : ModelThrows
    private val PRESTIGE_2PK_PRO : ModelThrows
    private val PIKE_PRECISION_2 : ModelThrows
    private val PIKE_PRECISION_PRO : ModelThrows
    private val PIKE_PARADIGM : ModelThrows
    private val SUPRA_PRO : ModelThrows
    private val MAXA_PRO_3_5M : ModelThrows
    private val MAXA_PRO_4M : ModelThrows
    private val AVA_PRO : ModelThrows
    private val AVA_PRO_FLAPPED : ModelThrows
    private val SUPER_AVA_PRO : ModelThrows
    private val AVA_PRO_4M : ModelThrows
    private val SHINTO : ModelThrows
    private val PLUS_PRO : ModelThrows
    private val PLUS_X : ModelThrows
    private val SPRITE_2M : ModelThrows
    private val SNIPE_2 : ModelThrows
    private val ELF : ModelThrows
    private val ELF_PRO_EL : ModelThrows
    private val GO_DLG : ModelThrows
    private val SPIN_EL : ModelThrows
    private val YODA_F3K : ModelThrows
    private val YODA_F5K : ModelThrows
    private val SNIPE_2_ELECTRIC : ModelThrows
    private val ELECTRON : ModelThrows
    private val FOXBAT : ModelThrows
    private val CALDERA_S : ModelThrows
    private val HOBIE_HAWK : ModelThrows
    private val SUPER_HAWK : ModelThrows
    /**
     * Starting here, the next run of fields all share one prefix, which keeps them together in the
     * table. Several names in this run end in a word that also appears as an unprefixed or
     * differently prefixed field elsewhere in the object. Those are separate fields holding
     * separate values, and changing one does not change the other.
     */
    private val GLIDERIT_GRAECALIS_EVO : ModelThrows
    private val GLIDERIT_STINGRAY : ModelThrows
    private val GLIDERIT_VETTORE : ModelThrows
    private val GLIDERIT_ASW_15 : ModelThrows
    private val GLIDERIT_BHYON_32 : ModelThrows
    private val GLIDERIT_VENTUS : ModelThrows
    private val GLIDERIT_COBRA : ModelThrows
    private val GLIDERIT_SWIFT_32 : ModelThrows
    private val GLIDERIT_SWIFT_25 : ModelThrows
    private val GLIDERIT_PRISMARAY : ModelThrows
    private val GLIDERIT_STINGRAY_EVO : ModelThrows
    private val GLIDERIT_JEEMO : ModelThrows
    private val GLIDERIT_WALHALLA : ModelThrows
    private val GLIDERIT_DIANA_3 : ModelThrows
    private val GLIDERIT_JEEMAX : ModelThrows
    private val GLIDERIT_JEEFAN : ModelThrows
    private val SAMBA_PIKE_PERFECT : ModelThrows
    private val SAMBA_PIKE_PERFECTION : ModelThrows
    /**
     * These names mix several short prefixes rather than one shared prefix. As everywhere in the
     * object, the prefix is just part of the field's name: nothing in the declarations links
     * fields by prefix. Moving a field into another run changes only where it sits in the
     * initialization order, not its type or visibility.
     */
    private val NAN_XPLORER_1 : ModelThrows
    private val NAN_XPLORER_3 : ModelThrows
    private val NAN_EXPLORER_Q4 : ModelThrows
    private val NAN_SHADOW_2 : ModelThrows
    private val NAN_SHADOW_2_F5J : ModelThrows
    private val PAF_STORK_2 : ModelThrows
    private val PAF_STORK_2_3PHASE : ModelThrows
    private val NAN_CHALLENGER : ModelThrows
    private val NAN_ORION_2 : ModelThrows
    private val VLADIMIR_PULSAR_3200 : ModelThrows
    private val VLADIMIR_PULSAR_PRO_3600 : ModelThrows
    private val CONCEPT_CX5_PRO : ModelThrows
    private val OA_KESTREL_F5K : ModelThrows
    private val EAGLE_4_0 : ModelThrows
    private val SHARON_PRO_3_7 : ModelThrows
    private val SHARON_4_2 : ModelThrows
    private val TUD_FREESTYLER_6 : ModelThrows
    private val DESTINY_SLOPE : ModelThrows
    private val ICARE_DISCUS_2B : ModelThrows
    private val ICARE_DUO_DISCUS : ModelThrows
    private val FOKA_4 : ModelThrows
    private val FOX_4_4 : ModelThrows
    private val INTECO_L213A_13 : ModelThrows
    private val INTECO_L213A_15 : ModelThrows
    private val LIBELLE_38 : ModelThrows
    private val EUPHORIA_CARBON : ModelThrows
    private val FINESSE_MAX_4 : ModelThrows
    private val NG2M : ModelThrows
    private val DS_ULTIMA_2 : ModelThrows
    /**
     * A long run of fields sharing one prefix starts here. It is broken by a few names with other
     * prefixes that sit in the middle of it. Some suffixes in this run also appear in fields
     * declared earlier, for example a name that already exists above without a prefix. Each such
     * pair is two distinct properties, so an edit meant for both must be made twice.
     */
    private val AEROTEC_CROSSFIRE_3 : ModelThrows
    private val AEROTEC_CROSSFIRE_1PROX : ModelThrows
    private val AEROTEC_CROSSFIRE_2 : ModelThrows
    private val AEROTEC_CROSSFIRE_2PRO : ModelThrows
    private val AEROTEC_CROSSFIRE_2PROX : ModelThrows
    private val AEROTEC_CROSSFIRE_EVO : ModelThrows
    private val AEROTEC_CROSSFIRE_CLASSIC : ModelThrows
    private val AEROTEC_CROSSFIRE_ELEKTRO : ModelThrows
    private val AEROTEC_SHINTO : ModelThrows
    private val BRETAMODEL_TANGA : ModelThrows
    private val AEROTEC_SATORI_1PRO : ModelThrows
    private val AEROTEC_SATORI_2PRO : ModelThrows
    private val AEROTEC_SENSOR : ModelThrows
    private val AEROTEC_VERTIGO_2 : ModelThrows
    private val AEROTEC_BARRACUDA : ModelThrows
    private val AEROTEC_DELPHIN_390 : ModelThrows
    private val AEROTEC_DELPHIN_380 : ModelThrows
    private val AEROTEC_DELPHIN_RACE_360 : ModelThrows
    private val AEROTEC_CROSSOVER : ModelThrows
    private val AEROTEC_ORCA_PRO : ModelThrows
    private val AEROTEC_ORCA_EVO : ModelThrows
    private val AEROTEC_ORCA : ModelThrows
    private val AEROTEC_IKURA : ModelThrows
    private val AEROTEC_IKURA_GPS : ModelThrows
    private val AEROTEC_T_RACE_21 : ModelThrows
    private val AEROTEC_T_RACE_23 : ModelThrows
    private val AEROTEC_T_RACE_29 : ModelThrows
    private val AEROTEC_TAKEO : ModelThrows
    private val SOLARWINGS_ST2 : ModelThrows
    private val AEROTEC_INSECT_4K : ModelThrows
    private val EUROPEANTOPPLANES_EL_NINO : ModelThrows
    /**
     * The run beginning here uses one leading prefix followed by a second-level tag. That splits
     * it into two sub-runs, a short one followed by a much longer one. Numeric suffixes separate
     * entries that would otherwise share a name; they are part of the identifier and carry no
     * meaning the code itself uses.
     */
    private val COMPOSITE_AEROIC_ALPENBRISE_4_0 : ModelThrows
    private val COMPOSITE_AEROIC_ALPENBRISE_5_0 : ModelThrows
    private val COMPOSITE_AEROIC_CORSA : ModelThrows
    private val COMPOSITE_AEROIC_FORZA : ModelThrows
    private val COMPOSITE_AEROIC_SESSANTA : ModelThrows
    private val COMPOSITE_AEROIC_SPADA : ModelThrows
    private val COMPOSITE_AEROIC_TOCCATA : ModelThrows
    private val COMPOSITE_AEROIC_EDGE_2020_X : ModelThrows
    private val COMPOSITE_AEROIC_INTERSTELLAR_ERAZOR : ModelThrows
    private val COMPOSITE_CRG_AD_ASTRA : ModelThrows
    private val COMPOSITE_CRG_TRINITY : ModelThrows
    private val COMPOSITE_CRG_DS_PRODIGY : ModelThrows
    private val COMPOSITE_CRG_LUNATIC : ModelThrows
    private val COMPOSITE_CRG_EDGE_1500_X : ModelThrows
    private val COMPOSITE_CRG_EDGE_2000_X : ModelThrows
    private val COMPOSITE_CRG_INTERSTELLAR_2500_X : ModelThrows
    private val COMPOSITE_CRG_INTERSTELLAR_2700_V : ModelThrows
    private val COMPOSITE_CRG_INTERSTELLAR_PINO : ModelThrows
    private val COMPOSITE_CRG_WHIRLWIND_1700_X : ModelThrows
    private val COMPOSITE_CRG_WHIRLWIND_SCRATCHY : ModelThrows
    private val COMPOSITE_CRG_STINGRAY_ENERGY : ModelThrows
    private val COMPOSITE_CRG_TT_AURORA_2 : ModelThrows
    private val COMPOSITE_CRG_TT_ECHOES : ModelThrows
    private val COMPOSITE_CRG_TT_ECHOES_3 : ModelThrows
    private val COMPOSITE_CRG_TT_ECHOES_EVO : ModelThrows
    private val COMPOSITE_CRG_TT_ECLIPSE : ModelThrows
    private val COMPOSITE_CRG_ARCUS : ModelThrows
    private val COMPOSITE_CRG_AS_33_ME : ModelThrows
    private val COMPOSITE_CRG_ASH_26 : ModelThrows
    private val COMPOSITE_CRG_ASH_31 : ModelThrows
    private val COMPOSITE_CRG_ASW_17 : ModelThrows
    private val COMPOSITE_CRG_ASW_27 : ModelThrows
    private val COMPOSITE_CRG_ASW_28_18 : ModelThrows
    private val COMPOSITE_CRG_BOCIAN : ModelThrows
    private val COMPOSITE_CRG_DG_1001_2_5 : ModelThrows
    private val COMPOSITE_CRG_DG_1001_3_6 : ModelThrows
    private val COMPOSITE_CRG_DG_600_NEO_RACE : ModelThrows
    private val COMPOSITE_CRG_DG_808S : ModelThrows
    private val COMPOSITE_CRG_DIANA_2 : ModelThrows
    private val COMPOSITE_CRG_ETA_6_1 : ModelThrows
    private val COMPOSITE_CRG_FOKA_4 : ModelThrows
    private val COMPOSITE_CRG_FOX : ModelThrows
    private val COMPOSITE_CRG_GLASFLUEGEL_304 : ModelThrows
    private val COMPOSITE_CRG_KA_8B : ModelThrows
    private val COMPOSITE_CRG_MUE_13_BERGFALKE : ModelThrows
    private val COMPOSITE_CRG_NIMBUS_4_5_1 : ModelThrows
    private val COMPOSITE_CRG_NIMBUS_4_10_5 : ModelThrows
    private val COMPOSITE_CRG_ORLIK_II_5_0 : ModelThrows
    private val COMPOSITE_CRG_ORLIK_II_6_0 : ModelThrows
    private val COMPOSITE_CRG_PILATUS_B4_3_0 : ModelThrows
    private val COMPOSITE_CRG_PILATUS_B4_4_5 : ModelThrows
    private val COMPOSITE_CRG_SHARK_6_0 : ModelThrows
    private val COMPOSITE_CRG_SHARK_7_2 : ModelThrows
    private val COMPOSITE_CRG_SWIFT : ModelThrows
    private val COMPOSITE_CRG_VENTUS_2C : ModelThrows
    private val COMPOSITE_CRG_VENTUS_3_4_8 : ModelThrows
    private val COMPOSITE_CRG_VENTUS_3_6_0 : ModelThrows
    /**
     * The largest run in the object starts here. Every name begins with the same prefix, followed
     * by a second tag that groups entries further, and those sub-groups appear one after another.
     * A few names repeat the leading tag twice; that is simply how they are spelled, and code
     * referring to them must use that exact spelling.
     */
    private val ALOFT_ARMSOAR_KITE : ModelThrows
    private val ALOFT_ARMSOAR_BAMF_2 : ModelThrows
    private val ALOFT_ARMSOAR_DEVIANT_2 : ModelThrows
    private val ALOFT_ARMSOAR_MD2 : ModelThrows
    private val ALOFT_ARMSOAR_E_DEVIANT_2 : ModelThrows
    private val ALOFT_ARMSOAR_FURY : ModelThrows
    private val ALOFT_ARMSOAR_E_KITE : ModelThrows
    private val ALOFT_ROYAL_DIANA_2 : ModelThrows
    private val ALOFT_ROYAL_ASW_28_18 : ModelThrows
    private val ALOFT_ROYAL_DG_1001 : ModelThrows
    private val ALOFT_ROYAL_DG_808 : ModelThrows
    private val ALOFT_VP_DJANGO_25 : ModelThrows
    private val ALOFT_VP_DJANGO_3 : ModelThrows
    private val ALOFT_VP_CUBIC : ModelThrows
    private val ALOFT_VP_NOBODY : ModelThrows
    private val ALOFT_VP_TATRMAN : ModelThrows
    private val ALOFT_VP_VELOCE : ModelThrows
    private val ALOFT_VP_SHEMIK : ModelThrows
    private val ALOFT_TJIRC_ALPHA_20 : ModelThrows
    private val ALOFT_TJIRC_ALPHA_28 : ModelThrows
    private val ALOFT_TJIRC_THOR_2 : ModelThrows
    private val ALOFT_TJIRC_MAGNUS_ELECTRIC : ModelThrows
    private val ALOFT_TJIRC_MAGNUS_60 : ModelThrows
    private val ALOFT_TJIRC_E_TRACER : ModelThrows
    private val ALOFT_TJIRC_TRACER : ModelThrows
    private val ALOFT_TJIRC_WAZZUP : ModelThrows
    private val ALOFT_TJIRC_TEMPEST : ModelThrows
    private val ALOFT_TJIRC_AVANTI : ModelThrows
    private val ALOFT_TJIRC_XRAY : ModelThrows
    private val ALOFT_TJIRC_MINI_Q : ModelThrows
    private val ALOFT_AERONAUT_TRIPLE_SPEED : ModelThrows
    private val ALOFT_AERONAUT_TRIPLE_THERMIC : ModelThrows
    private val ALOFT_AERONAUT_TRIPLE_RES : ModelThrows
    private val ALOFT_AERONAUT_TRIPLE_NEO_SPEED : ModelThrows
    private val ALOFT_AERONAUT_TRIPLE_NEO_THERMIC : ModelThrows
    private val ALOFT_AERONAUT_TRIPLE_NEO_RES : ModelThrows
    private val ALOFT_AERONAUT_SPIKE : ModelThrows
    private val ALOFT_AERONAUT_SCOPE : ModelThrows
    private val ALOFT_AERONAUT_LT_200_FLEX : ModelThrows
    private val ALOFT_AERONAUT_CAT_S : ModelThrows
    private val ALOFT_AERONAUT_FLIXX : ModelThrows
    private val ALOFT_AERONAUT_AERO_MAXX : ModelThrows
    private val ALOFT_AERONAUT_PEPPER : ModelThrows
    private val ALOFT_AERONAUT_LUXX : ModelThrows
    private val ALOFT_AERONAUT_POWERFLY : ModelThrows
    private val ALOFT_AERONAUT_SOLEO : ModelThrows
    private val ALOFT_AERONAUT_FALKO : ModelThrows
    private val ALOFT_TOPMODEL_AGAMA : ModelThrows
    private val ALOFT_TOPMODEL_NIKE_EVO : ModelThrows
    private val ALOFT_TOPMODEL_FALCON : ModelThrows
    private val ALOFT_TOPMODEL_PRELUDE_REF : ModelThrows
    private val ALOFT_TOPMODEL_ENIGMA : ModelThrows
    private val ALOFT_TOPMODEL_SLASH : ModelThrows
    private val ALOFT_TOPMODEL_SUPER_EASY_V2 : ModelThrows
    private val ALOFT_TOPMODEL_ELITE_V : ModelThrows
    private val ALOFT_BLEJZYK_AURA : ModelThrows
    private val ALOFT_BLEJZYK_FIRST_PLUS : ModelThrows
    private val ALOFT_BLEJZYK_MEFISTO_SLOPE : ModelThrows
    private val ALOFT_BLEJZYK_MEFISTO_THERMAL : ModelThrows
    private val ALOFT_BLEJZYK_DUO : ModelThrows
    private val ALOFT_BLEJZYK_PIRAT : ModelThrows
    private val ALOFT_BLEJZYK_TOM_15 : ModelThrows
    private val ALOFT_BLEJZYK_TOM_17 : ModelThrows
    private val ALOFT_BLEJZYK_IGI : ModelThrows
    private val ALOFT_BLEJZYK_FAUN : ModelThrows
    private val ALOFT_BLEJZYK_FEN : ModelThrows
    private val ALOFT_BLEJZYK_SPIN : ModelThrows
    private val ALOFT_BLEJZYK_HARPIA : ModelThrows
    private val ALOFT_BLEJZYK_VAMPIRE : ModelThrows
    private val ALOFT_BLEJZYK_FIRST_POLYHEDRAL : ModelThrows
    private val ALOFT_BLEJZYK_ELF : ModelThrows
    private val ALOFT_BLEJZYK_SERAFIN : ModelThrows
    private val ALOFT_BOW_NOBO : ModelThrows
    private val ALOFT_BOW_REPUS : ModelThrows
    private val ALOFT_BOW_BOW_110 : ModelThrows
    private val ALOFT_CLM_PRIME_Q : ModelThrows
    private val ALOFT_CLM_TROTTER : ModelThrows
    private val ALOFT_MAWI_STINGRAY : ModelThrows
    private val ALOFT_MST_MAGIC_3 : ModelThrows
    private val ALOFT_PCM_PINO_3 : ModelThrows
    private val ALOFT_PCM_PINO_SLOPE : ModelThrows
    private val ALOFT_PCM_ERWIN : ModelThrows
    private val ALOFT_CAUSEMANN_SLINGSHOT : ModelThrows
    private val ALOFT_CAUSEMANN_FOX : ModelThrows
    private val ALOFT_CAUSEMANN_LE_FISH : ModelThrows
    private val ALOFT_ABMODELS_IMPULSE : ModelThrows
    private val ALOFT_ABMODELS_HAWKIE : ModelThrows
    private val ALOFT_ALIENTECH_MICRO_SINBAD : ModelThrows
    private val ALOFT_ALIENTECH_MICRO_SAGITTA : ModelThrows
    private val ALOFT_ALIENTECH_MICRO_AQUILA : ModelThrows
    private val ALOFT_ALIENTECH_MICRO_GENTLE_LADY : ModelThrows
    private val ALOFT_FANCYFOAM_SST_48 : ModelThrows
    private val ALOFT_FANCYFOAM_F_SST_48 : ModelThrows
    private val ALOFT_FANCYFOAM_MEGA_SST_48 : ModelThrows
    private val ALOFT_ALOFT_GENTLE_LADY_EVO : ModelThrows
    private val ALOFT_ALOFT_RIDGE_RUNT_EVO : ModelThrows
    private val ALOFT_ALOFT_SLINGER_78 : ModelThrows
    private val ALOFT_ALOFT_SLINGER_125 : ModelThrows
    private val ALOFT_ALOFT_MINI_WANDERER : ModelThrows
    private val ALOFT_PLANEPRINT_SEAGULL : ModelThrows
    private val ALOFT_ALOFT_CARBON_FALCON : ModelThrows
    private val ALOFT_ALOFT_A800 : ModelThrows
    private val ALOFT_ALOFT_SLOPE_MONKEY : ModelThrows
    private val ALOFT_DYNAMIC_80 : ModelThrows
    private val ALOFT_DYNAMIC_130 : ModelThrows
    private val ALOFT_DYNAMIC_60 : ModelThrows
    private val ALOFT_MANOR_F_40 : ModelThrows
    /**
     * The final run shares one prefix, and a second tag follows it in every entry. Numeric parts
     * in these names are only there to tell entries apart.
     */
    private val ESPRIT_TOPMODEL_ALBATROS_2_4S_E : ModelThrows
    private val ESPRIT_TOPMODEL_ALBATROS_2_75S_E : ModelThrows
    private val ESPRIT_TOPMODEL_ALBATROS_3S_E : ModelThrows
    private val ESPRIT_TOPMODEL_ALBATROS_CLASSIC_3S_E : ModelThrows
    private val ESPRIT_TOPMODEL_ALBATROS_CLASSIC_SPORT_3S_E : ModelThrows
    private val ESPRIT_TOPMODEL_AVIA_2_5E : ModelThrows
    /**
     * This is the last declaration in the object, so it is also the last property set during
     * initialization. A field added below it is set after every entry above it has been built.
     */
    private val ESPRIT_TOPMODEL_CHALLENGER_SPORT_2E : ModelThrows

}
