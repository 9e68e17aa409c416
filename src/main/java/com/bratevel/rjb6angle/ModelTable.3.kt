/*
 * Keeps a fixed catalogue of ModelThrows entries as private fields of a singleton and hands them
 * out through one ordered list, ALL_MODELS. The fields are private, so within this object
 * ALL_MODELS is the only path by which other code reaches them. Its getter calls listOf on every
 * read and returns a new read-only list each time, holding the same shared entry objects. The list
 * order is set by hand and grouped under section headings, and it does not follow the order in
 * which the fields are declared. BRAND_FILTER sits beside the list as a constant that holds null
 * and nothing else.
 */
package com.bratevel.rjb6angle

/**
 * As a Kotlin object, ModelTable has exactly one instance, created on first access, so every
 * caller sees the same entry objects. Two reads of ALL_MODELS give two distinct List instances
 * whose elements are identical references, so == between them compares element by element while
 * === between the two lists is false.
 */
object ModelTable {

    /** Optional brand narrowing; `null` means no brand filter. */
    val BRAND_FILTER: String? = null

    /**
     * Each private field is one catalogue entry. Adding a field here does not change ALL_MODELS
     * until the field is also named in that list, and naming it twice would make it appear twice,
     * because listOf keeps duplicates. LENTUS is the first element, at index 0.
     */
    private val LENTUS: ModelThrows
    /**
     * Declared second, but placed after ANTARIS_CARBOTEC in ALL_MODELS. Counting from LENTUS at 0,
     * AVALANCHE lands at index 15 and SKYPARK_PRO at 16, so reordering these declarations never
     * moves an entry within the list.
     */
    private val AVALANCHE: ModelThrows
    /**
     * Kept next to AVALANCHE both here and in the list. Because the list is built from field
     * names, renaming either field needs the same rename in ALL_MODELS.
     */
    private val SKYPARK_PRO: ModelThrows
    private val HERON: ModelThrows
    /**
     * HERON and SOLIUS move up to indexes 1 and 2 in the list, because the two fields declared
     * before them are placed further down.
     */
    private val SOLIUS: ModelThrows
    private val EASYGLIDER4: ModelThrows
    private val FUNRAY: ModelThrows
    /**
     * From here through FUNMAN, list order matches declaration order, so indexes 5 to 12 follow
     * these lines one for one.
     */
    private val ACROMASTER_PRO: ModelThrows
    private val EASYSTAR2: ModelThrows
    private val FUNCUB: ModelThrows
    /**
     * FUNJET and FUNJET_ULTRA are separate fields and separate list entries, at indexes 8 and 9.
     */
    private val FUNJET: ModelThrows
    private val FUNJET_ULTRA: ModelThrows
    private val TWINSTAR2: ModelThrows
    private val FUNRACER: ModelThrows
    private val FUNMAN: ModelThrows
    /**
     * ALPINA_CARBOTEC and ANTARIS_CARBOTEC share one list line, at indexes 13 and 14, just before
     * the moved AVALANCHE pair.
     */
    private val ALPINA_CARBOTEC: ModelThrows
    private val ANTARIS_CARBOTEC: ModelThrows
    /**
     * Declared between ANTARIS_CARBOTEC and SAPPHIRE, but named only as the final element of
     * ALL_MODELS, after the FMS group. With n entries it sits at index n - 1, so any code that
     * relies on list position sees it last.
     */
    private val FIESTA: ModelThrows
    /**
     * Directly follows SKYPARK_PRO in the list, at index 17, because FIESTA is placed outside this
     * run.
     */
    private val SAPPHIRE: ModelThrows
    /**
     * The four SCIROCCO sizes are distinct fields and distinct list entries. They appear together
     * in the same XS, S, L, XL order as declared.
     */
    private val SCIROCCO_XS: ModelThrows
    private val SCIROCCO_S: ModelThrows
    private val SCIROCCO_L: ModelThrows
    private val SCIROCCO_XL: ModelThrows
    /**
     * MONSUN_V2 through MDM1_FOX each take a list line of their own and keep declaration order.
     */
    private val MONSUN_V2: ModelThrows
    private val CALIMA: ModelThrows
    private val AMPLITUDE: ModelThrows
    private val EVOA: ModelThrows
    private val KRAT_II_PRO: ModelThrows
    private val ASW_15B: ModelThrows
    private val MDM1_FOX: ModelThrows
    /**
     * Entries that share a family prefix, such as the two PRESTIGE fields here or the three PIKE
     * fields below, share one list line but remain independent objects.
     */
    private val PRESTIGE_3PK: ModelThrows
    private val PRESTIGE_2PK_PRO: ModelThrows
    private val PIKE_PRECISION_2: ModelThrows
    private val PIKE_PRECISION_PRO: ModelThrows
    private val PIKE_PARADIGM: ModelThrows
    /**
     * SUPRA_PRO and both MAXA_PRO sizes share one list line. MAXA_PRO_3_5M comes before
     * MAXA_PRO_4M both here and in the list.
     */
    private val SUPRA_PRO: ModelThrows
    private val MAXA_PRO_3_5M: ModelThrows
    private val MAXA_PRO_4M: ModelThrows
    /**
     * The four AVA fields keep declaration order in the list, with AVA_PRO_4M last in the group.
     */
    private val AVA_PRO: ModelThrows
    private val AVA_PRO_FLAPPED: ModelThrows
    private val SUPER_AVA_PRO: ModelThrows
    private val AVA_PRO_4M: ModelThrows
    /**
     * A separate entry from AEROTEC_SHINTO, which ALL_MODELS places under its Aerotec heading.
     * Similar names never merge into one entry.
     */
    private val SHINTO: ModelThrows
    private val PLUS_PRO: ModelThrows
    private val PLUS_X: ModelThrows
    private val SPRITE_2M: ModelThrows
    /**
     * SNIPE_2 and SNIPE_2_ELECTRIC are different fields, and both are listed, several entries
     * apart.
     */
    private val SNIPE_2: ModelThrows
    /**
     * Likewise distinct from ALOFT_BLEJZYK_ELF further down the list.
     */
    private val ELF: ModelThrows
    private val ELF_PRO_EL: ModelThrows
    /**
     * GO_DLG and SPIN_EL share a list line with ELF and ELF_PRO_EL, in the same order as declared.
     */
    private val GO_DLG: ModelThrows
    private val SPIN_EL: ModelThrows
    /**
     * Both YODA fields, SNIPE_2_ELECTRIC and ELECTRON share one list line, in declaration order.
     */
    private val YODA_F3K: ModelThrows
    private val YODA_F5K: ModelThrows
    private val SNIPE_2_ELECTRIC: ModelThrows
    private val ELECTRON: ModelThrows
    /**
     * FOXBAT and CALDERA_S share a list line, as do HOBIE_HAWK and SUPER_HAWK below.
     */
    private val FOXBAT: ModelThrows
    private val CALDERA_S: ModelThrows
    private val HOBIE_HAWK: ModelThrows
    private val SUPER_HAWK: ModelThrows
    /**
     * Sixteen GLIDERIT fields follow, from GRAECALIS_EVO to JEEFAN. ALL_MODELS names them in
     * exactly this order, spread over several lines.
     */
    private val GLIDERIT_GRAECALIS_EVO: ModelThrows
    /**
     * GLIDERIT_STINGRAY and GLIDERIT_STINGRAY_EVO are separate entries, listed several places
     * apart.
     */
    private val GLIDERIT_STINGRAY: ModelThrows
    private val GLIDERIT_VETTORE: ModelThrows
    /**
     * Separate from ASW_15B, declared above, and listed in its own group.
     */
    private val GLIDERIT_ASW_15: ModelThrows
    private val GLIDERIT_BHYON_32: ModelThrows
    private val GLIDERIT_VENTUS: ModelThrows
    private val GLIDERIT_COBRA: ModelThrows
    private val GLIDERIT_SWIFT_32: ModelThrows
    private val GLIDERIT_SWIFT_25: ModelThrows
    private val GLIDERIT_PRISMARAY: ModelThrows
    private val GLIDERIT_STINGRAY_EVO: ModelThrows
    private val GLIDERIT_JEEMO: ModelThrows
    private val GLIDERIT_WALHALLA: ModelThrows
    /**
     * GLIDERIT_DIANA_3 is followed in the list by JEEMAX and JEEFAN, each on its own line.
     */
    private val GLIDERIT_DIANA_3: ModelThrows
    private val GLIDERIT_JEEMAX: ModelThrows
    private val GLIDERIT_JEEFAN: ModelThrows
    /**
     * SAMBA_PIKE_PERFECT and SAMBA_PIKE_PERFECTION differ only by suffix. Both are listed, with
     * PERFECT first.
     */
    private val SAMBA_PIKE_PERFECT: ModelThrows
    private val SAMBA_PIKE_PERFECTION: ModelThrows
    /**
     * The NAN and PAF fields keep declaration order in the list, grouped as the XPLORER and
     * EXPLORER line, the SHADOW line, then the PAF line.
     */
    private val NAN_XPLORER_1: ModelThrows
    private val NAN_XPLORER_3: ModelThrows
    private val NAN_EXPLORER_Q4: ModelThrows
    private val NAN_SHADOW_2: ModelThrows
    /**
     * A distinct entry from NAN_SHADOW_2, next to it on the same list line.
     */
    private val NAN_SHADOW_2_F5J: ModelThrows
    private val PAF_STORK_2: ModelThrows
    /**
     * Listed right after PAF_STORK_2, so the pair keeps its relative order.
     */
    private val PAF_STORK_2_3PHASE: ModelThrows
    /**
     * NAN_CHALLENGER and NAN_ORION_2 each take a list line of their own, between the PAF pair and
     * the VLADIMIR pair.
     */
    private val NAN_CHALLENGER: ModelThrows
    private val NAN_ORION_2: ModelThrows
    /**
     * The two VLADIMIR_PULSAR fields are the last ones declared here and sit together on one list
     * line.
     */
    private val VLADIMIR_PULSAR_3200: ModelThrows
    /**
     * The final private field of the object. In ALL_MODELS it is followed by many more entries
     * under the brand headings, so its index is far from the end of the list.
     */
    private val VLADIMIR_PULSAR_PRO_3600: ModelThrows

    /** All models exposed in the app. */
    val ALL_MODELS: List<ModelThrows>
        get() = listOf(
            LENTUS, HERON, SOLIUS, EASYGLIDER4, FUNRAY,
            ACROMASTER_PRO, EASYSTAR2, FUNCUB, FUNJET, FUNJET_ULTRA, TWINSTAR2,
            FUNRACER, FUNMAN,
            ALPINA_CARBOTEC, ANTARIS_CARBOTEC,
            AVALANCHE, SKYPARK_PRO,
            SAPPHIRE,
            SCIROCCO_XS, SCIROCCO_S, SCIROCCO_L, SCIROCCO_XL,
            MONSUN_V2,
            CALIMA,
            AMPLITUDE,
            EVOA,
            KRAT_II_PRO,
            ASW_15B,
            MDM1_FOX,
            PRESTIGE_3PK, PRESTIGE_2PK_PRO,
            PIKE_PRECISION_2, PIKE_PRECISION_PRO, PIKE_PARADIGM,
            SUPRA_PRO, MAXA_PRO_3_5M, MAXA_PRO_4M,
            AVA_PRO, AVA_PRO_FLAPPED, SUPER_AVA_PRO, AVA_PRO_4M,
            SHINTO, PLUS_PRO, PLUS_X, SPRITE_2M, SNIPE_2,
            ELF, ELF_PRO_EL, GO_DLG, SPIN_EL,
            YODA_F3K, YODA_F5K, SNIPE_2_ELECTRIC, ELECTRON,
            FOXBAT, CALDERA_S,
            HOBIE_HAWK, SUPER_HAWK,
            GLIDERIT_GRAECALIS_EVO, GLIDERIT_STINGRAY,
            GLIDERIT_VETTORE, GLIDERIT_ASW_15, GLIDERIT_BHYON_32,
            GLIDERIT_VENTUS, GLIDERIT_COBRA, GLIDERIT_SWIFT_32,
            GLIDERIT_SWIFT_25, GLIDERIT_PRISMARAY, GLIDERIT_STINGRAY_EVO,
            GLIDERIT_JEEMO, GLIDERIT_WALHALLA, GLIDERIT_DIANA_3,
            GLIDERIT_JEEMAX,
            GLIDERIT_JEEFAN,
            SAMBA_PIKE_PERFECT, SAMBA_PIKE_PERFECTION,
            NAN_XPLORER_1, NAN_XPLORER_3, NAN_EXPLORER_Q4,
            NAN_SHADOW_2, NAN_SHADOW_2_F5J,
            PAF_STORK_2, PAF_STORK_2_3PHASE,
            NAN_CHALLENGER,
            NAN_ORION_2,

            VLADIMIR_PULSAR_3200, VLADIMIR_PULSAR_PRO_3600,
            CONCEPT_CX5_PRO,

            OA_KESTREL_F5K,

            EAGLE_4_0,
            SHARON_PRO_3_7,

            SHARON_4_2,

            TUD_FREESTYLER_6,

            DESTINY_SLOPE,
            ICARE_DISCUS_2B, ICARE_DUO_DISCUS,

            FOKA_4, FOX_4_4,

            INTECO_L213A_13,
            INTECO_L213A_15,

            LIBELLE_38,
            EUPHORIA_CARBON,
            FINESSE_MAX_4,

            NG2M,

            DS_ULTIMA_2,

            // Aerotec
            AEROTEC_CROSSFIRE_3,
            AEROTEC_CROSSFIRE_1PROX,
            AEROTEC_CROSSFIRE_2,
            AEROTEC_CROSSFIRE_2PRO,
            AEROTEC_CROSSFIRE_2PROX,
            AEROTEC_CROSSFIRE_EVO,
            AEROTEC_CROSSFIRE_CLASSIC,
            AEROTEC_CROSSFIRE_ELEKTRO,
            AEROTEC_SHINTO,
            BRETAMODEL_TANGA,
            AEROTEC_SATORI_1PRO,
            AEROTEC_SATORI_2PRO,
            AEROTEC_SENSOR,
            AEROTEC_VERTIGO_2,
            AEROTEC_BARRACUDA,
            AEROTEC_DELPHIN_390,
            AEROTEC_DELPHIN_380,
            AEROTEC_DELPHIN_RACE_360,
            AEROTEC_CROSSOVER,
            AEROTEC_ORCA_PRO,
            AEROTEC_ORCA_EVO,
            AEROTEC_ORCA,
            AEROTEC_IKURA,
            AEROTEC_IKURA_GPS,
            AEROTEC_T_RACE_21,
            AEROTEC_T_RACE_23,
            AEROTEC_T_RACE_29,
            AEROTEC_TAKEO,

            SOLARWINGS_ST2,
            AEROTEC_INSECT_4K,

            EUROPEANTOPPLANES_EL_NINO,

            // AEROIC ================================================
            COMPOSITE_AEROIC_ALPENBRISE_4_0,
            COMPOSITE_AEROIC_ALPENBRISE_5_0,
            COMPOSITE_AEROIC_CORSA,
            COMPOSITE_AEROIC_FORZA,
            COMPOSITE_AEROIC_SESSANTA,
            COMPOSITE_AEROIC_SPADA,
            COMPOSITE_AEROIC_TOCCATA,
            COMPOSITE_AEROIC_EDGE_2020_X,
            COMPOSITE_AEROIC_INTERSTELLAR_ERAZOR,
            // CRG ======================================================
            COMPOSITE_CRG_AD_ASTRA,
            COMPOSITE_CRG_TRINITY,
            COMPOSITE_CRG_DS_PRODIGY,
            COMPOSITE_CRG_LUNATIC,
            COMPOSITE_CRG_EDGE_1500_X,
            COMPOSITE_CRG_EDGE_2000_X,
            COMPOSITE_CRG_INTERSTELLAR_2500_X,
            COMPOSITE_CRG_INTERSTELLAR_2700_V,
            COMPOSITE_CRG_INTERSTELLAR_PINO,
            COMPOSITE_CRG_WHIRLWIND_1700_X,
            COMPOSITE_CRG_WHIRLWIND_SCRATCHY,
            COMPOSITE_CRG_STINGRAY_ENERGY,
            COMPOSITE_CRG_TT_AURORA_2,
            COMPOSITE_CRG_TT_ECHOES,
            COMPOSITE_CRG_TT_ECHOES_3,
            COMPOSITE_CRG_TT_ECHOES_EVO,
            COMPOSITE_CRG_TT_ECLIPSE,
            COMPOSITE_CRG_ARCUS,
            COMPOSITE_CRG_AS_33_ME,
            COMPOSITE_CRG_ASH_26,
            COMPOSITE_CRG_ASH_31,
            COMPOSITE_CRG_ASW_17,
            COMPOSITE_CRG_ASW_27,
            COMPOSITE_CRG_ASW_28_18,
            COMPOSITE_CRG_BOCIAN,
            COMPOSITE_CRG_DG_1001_2_5,
            COMPOSITE_CRG_DG_1001_3_6,
            COMPOSITE_CRG_DG_600_NEO_RACE,
            COMPOSITE_CRG_DG_808S,
            COMPOSITE_CRG_DIANA_2,
            COMPOSITE_CRG_ETA_6_1,
            COMPOSITE_CRG_FOKA_4,
            COMPOSITE_CRG_FOX,
            COMPOSITE_CRG_GLASFLUEGEL_304,
            COMPOSITE_CRG_KA_8B,
            COMPOSITE_CRG_MUE_13_BERGFALKE,
            COMPOSITE_CRG_NIMBUS_4_5_1,
            COMPOSITE_CRG_NIMBUS_4_10_5,
            COMPOSITE_CRG_ORLIK_II_5_0,
            COMPOSITE_CRG_ORLIK_II_6_0,
            COMPOSITE_CRG_PILATUS_B4_3_0,
            COMPOSITE_CRG_PILATUS_B4_4_5,
            COMPOSITE_CRG_SHARK_6_0,
            COMPOSITE_CRG_SHARK_7_2,
            COMPOSITE_CRG_SWIFT,
            COMPOSITE_CRG_VENTUS_2C,
            COMPOSITE_CRG_VENTUS_3_4_8,
            COMPOSITE_CRG_VENTUS_3_6_0,

            // ARMSOAR ================================================
            ALOFT_ARMSOAR_KITE,
            ALOFT_ARMSOAR_BAMF_2,
            ALOFT_ARMSOAR_DEVIANT_2,
            ALOFT_ARMSOAR_MD2,
            ALOFT_ARMSOAR_E_DEVIANT_2,
            ALOFT_ARMSOAR_FURY,
            ALOFT_ARMSOAR_E_KITE,

            // ROYAL ==================================================
            ALOFT_ROYAL_DIANA_2,
            ALOFT_ROYAL_ASW_28_18,
            ALOFT_ROYAL_DG_1001,
            ALOFT_ROYAL_DG_808,

            ALOFT_VP_DJANGO_25,
            ALOFT_VP_DJANGO_3,
            ALOFT_VP_CUBIC,
            ALOFT_VP_NOBODY,
            ALOFT_VP_TATRMAN,
            ALOFT_VP_VELOCE,
            ALOFT_VP_SHEMIK,

            // TJIRC ==================================================
            ALOFT_TJIRC_ALPHA_20,
            ALOFT_TJIRC_ALPHA_28,
            ALOFT_TJIRC_THOR_2,
            ALOFT_TJIRC_MAGNUS_ELECTRIC,
            ALOFT_TJIRC_MAGNUS_60,
            ALOFT_TJIRC_E_TRACER,
            ALOFT_TJIRC_TRACER,
            ALOFT_TJIRC_WAZZUP,
            ALOFT_TJIRC_TEMPEST,
            ALOFT_TJIRC_AVANTI,
            ALOFT_TJIRC_XRAY,
            ALOFT_TJIRC_MINI_Q,

            // Aeronaut ===============================================
            ALOFT_AERONAUT_TRIPLE_SPEED,
            ALOFT_AERONAUT_TRIPLE_THERMIC,
            ALOFT_AERONAUT_TRIPLE_RES,
            ALOFT_AERONAUT_TRIPLE_NEO_SPEED,
            ALOFT_AERONAUT_TRIPLE_NEO_THERMIC,
            ALOFT_AERONAUT_TRIPLE_NEO_RES,
            ALOFT_AERONAUT_SPIKE,
            ALOFT_AERONAUT_SCOPE,
            ALOFT_AERONAUT_LT_200_FLEX,
            ALOFT_AERONAUT_CAT_S,
            ALOFT_AERONAUT_FLIXX,
            ALOFT_AERONAUT_AERO_MAXX,
            ALOFT_AERONAUT_PEPPER,
            ALOFT_AERONAUT_LUXX,
            ALOFT_AERONAUT_POWERFLY,
            ALOFT_AERONAUT_SOLEO,
            ALOFT_AERONAUT_FALKO,

            // TOPMODEL ===============================================
            ALOFT_TOPMODEL_AGAMA,
            ALOFT_TOPMODEL_NIKE_EVO,
            ALOFT_TOPMODEL_FALCON,
            ALOFT_TOPMODEL_PRELUDE_REF,
            ALOFT_TOPMODEL_ENIGMA,
            ALOFT_TOPMODEL_SLASH,
            ALOFT_TOPMODEL_SUPER_EASY_V2,
            ALOFT_TOPMODEL_ELITE_V,

            // BLEJZYK ================================================
            ALOFT_BLEJZYK_AURA,
            ALOFT_BLEJZYK_FIRST_PLUS,
            ALOFT_BLEJZYK_MEFISTO_SLOPE,
            ALOFT_BLEJZYK_MEFISTO_THERMAL,
            ALOFT_BLEJZYK_DUO,
            ALOFT_BLEJZYK_PIRAT,
            ALOFT_BLEJZYK_TOM_15,
            ALOFT_BLEJZYK_TOM_17,
            ALOFT_BLEJZYK_IGI,
            ALOFT_BLEJZYK_FAUN,
            ALOFT_BLEJZYK_FEN,
            ALOFT_BLEJZYK_SPIN,
            ALOFT_BLEJZYK_HARPIA,
            ALOFT_BLEJZYK_VAMPIRE,
            ALOFT_BLEJZYK_FIRST_POLYHEDRAL,
            ALOFT_BLEJZYK_ELF,
            ALOFT_BLEJZYK_SERAFIN,

            ALOFT_BOW_NOBO,
            ALOFT_BOW_REPUS,
            ALOFT_BOW_BOW_110,
            ALOFT_CLM_PRIME_Q,

            ALOFT_CLM_TROTTER,
            ALOFT_MAWI_STINGRAY,

            ALOFT_MST_MAGIC_3,
            ALOFT_PCM_PINO_3,
            ALOFT_PCM_PINO_SLOPE,
            ALOFT_PCM_ERWIN,
            ALOFT_CAUSEMANN_SLINGSHOT,
            ALOFT_CAUSEMANN_FOX,
            ALOFT_CAUSEMANN_LE_FISH,
            ALOFT_ABMODELS_IMPULSE,
            ALOFT_ABMODELS_HAWKIE,
            ALOFT_ALIENTECH_MICRO_SINBAD,
            ALOFT_ALIENTECH_MICRO_SAGITTA,
            ALOFT_ALIENTECH_MICRO_AQUILA,
            ALOFT_ALIENTECH_MICRO_GENTLE_LADY,
            ALOFT_FANCYFOAM_SST_48,
            ALOFT_FANCYFOAM_F_SST_48,
            ALOFT_FANCYFOAM_MEGA_SST_48,
            ALOFT_ALOFT_GENTLE_LADY_EVO,
            ALOFT_ALOFT_RIDGE_RUNT_EVO,
            ALOFT_ALOFT_SLINGER_78,
            ALOFT_ALOFT_SLINGER_125,
            ALOFT_ALOFT_MINI_WANDERER,
            ALOFT_PLANEPRINT_SEAGULL,
            ALOFT_ALOFT_CARBON_FALCON,
            ALOFT_ALOFT_A800,
            ALOFT_ALOFT_SLOPE_MONKEY,
            ALOFT_DYNAMIC_80,
            ALOFT_DYNAMIC_130,
            ALOFT_DYNAMIC_60,
            ALOFT_MANOR_F_40,

            // ESPRIT =================================================
            ESPRIT_TOPMODEL_ALBATROS_2_4S_E,
            ESPRIT_TOPMODEL_ALBATROS_2_75S_E,
            ESPRIT_TOPMODEL_ALBATROS_3S_E,
            ESPRIT_TOPMODEL_ALBATROS_CLASSIC_3S_E,
            ESPRIT_TOPMODEL_ALBATROS_CLASSIC_SPORT_3S_E,
            ESPRIT_TOPMODEL_AVIA_2_5E,
            ESPRIT_TOPMODEL_CHALLENGER_SPORT_2E,
            ESPRIT_TOPMODEL_ELEMENT_3_5E,
            ESPRIT_TOPMODEL_ELITE_3_1E,
            ESPRIT_TOPMODEL_ELITE_V_3_1E,
            ESPRIT_TOPMODEL_FASCINATION_3_6E,
            ESPRIT_TOPMODEL_FLIP_3D,
            ESPRIT_TOPMODEL_GRACIA_3_1E,
            ESPRIT_TOPMODEL_GRACIA_MAXI_3_5E,
            ESPRIT_TOPMODEL_GRAFAS_3_1E,
            ESPRIT_TOPMODEL_GRAFAS_MAXI_3_5E,
            ESPRIT_TOPMODEL_INDIAN_V_1_96E,
            ESPRIT_TOPMODEL_KULBUTIN_ELECTRO_3D,
            ESPRIT_TOPMODEL_MARABU_2_75E,
            ESPRIT_TOPMODEL_MARABU_V_2_75E,
            ESPRIT_TOPMODEL_NIKE_2,
            ESPRIT_TOPMODEL_PEGASUS_2E,
            ESPRIT_TOPMODEL_PEGASUS_V_2E,
            ESPRIT_TOPMODEL_PRELUDE_2_5E,
            ESPRIT_TOPMODEL_SAMSARA_3_2E,
            ESPRIT_TOPMODEL_SUPER_EASY_2E,
            ESPRIT_TOPMODEL_SUPER_EASY_2E_V2,
            ESPRIT_TOPMODEL_SUPER_FUN_1_3E,
            ESPRIT_TOPMODEL_SUPER_SPORT_2_35S_E,
            ESPRIT_TOPMODEL_SUPER_SPORT_3S_E,
            ESPRIT_TOPMODEL_SWEET_SPORT_1_8E,
            ESPRIT_TOPMODEL_TWISTER,
            ESPRIT_TOPMODEL_DISCUS_2A,
            ESPRIT_TOPMODEL_DISCUS_2C,
            ESPRIT_TOPMODEL_SWIFT_S_1_314,
            ESPRIT_TOPMODEL_SWIFT_S_1_37,
            ESPRIT_TOPMODEL_VENTUS_2CX,

            ESPRIT_LET_ASH_31_MI,
            ESPRIT_LET_DFS_HABICHT,
            ESPRIT_LET_DFS_REIHER_II,
            ESPRIT_LET_DG_1000,
            ESPRIT_LET_GO_3_MINIMOA,
            ESPRIT_LET_VENTUS_2CX,

            // HORIZON =================================================
            HORIZON_EFLITE_CONSCENDO_2_0M,
            HORIZON_EFLITE_CONSCENDO_EVOLUTION_1_5M,
            HORIZON_EFLITE_NIGHT_RADIAN_2_0M,
            HORIZON_EFLITE_RADIAN_XL_2_6M,
            HORIZON_EFLITE_UMX_CONSCENDO,
            HORIZON_EFLITE_UMX_RADIAN,

            HORIZON_PHOENIX_BERGFALKE_3_3M,
            HORIZON_PHOENIX_HUNTER_ELECTRIC_4M,

            // FMS ====================================================
            FMS_FOX_3000,
            FMS_ASW_17_2500,
            FMS_EASY_TRAINER_V2_1280,
            FMS_FOX_V2_2300,

            FIESTA,
        )

}
