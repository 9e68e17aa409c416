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

    /**
     * Each private field is one catalogue entry. Adding a field here does not change ALL_MODELS
     * until the field is also named in that list, and naming it twice would make it appear twice,
     * because listOf keeps duplicates. LENTUS is the first element, at index 0.
     */
    private val LENTUS : ModelThrows
    /**
     * Each entry in this table is a private val of the non-null type ModelThrows. It gets exactly
     * one value while the object is initializing and keeps that same instance for as long as the
     * object exists. Because the type is not nullable, readers never need a null check on these
     * fields. Any new entry needs a ModelThrows value of its own, and its name must differ from
     * every other member of the object. Kotlin rejects two properties with the same name in one
     * scope.
     */
    /**
     * Declared second, but placed after ANTARIS_CARBOTEC in ALL_MODELS. Counting from LENTUS at 0,
     * AVALANCHE lands at index 15 and SKYPARK_PRO at 16, so reordering these declarations never
     * moves an entry within the list.
     */
    /**
     * Like every val here without an initializer, this property must be assigned exactly once
     * while the object is initialized. The compiler rejects a second assignment and any path that
     * leaves the property unassigned.
     */
    private val AVALANCHE : ModelThrows
    /**
     * Kept next to AVALANCHE both here and in the list. Because the list is built from field
     * names, renaming either field needs the same rename in ALL_MODELS.
     */
    private val SKYPARK_PRO : ModelThrows
    private val HERON : ModelThrows
    /**
     * HERON and SOLIUS move up to indexes 1 and 2 in the list, because the two fields declared
     * before them are placed further down.
     */
    private val SOLIUS : ModelThrows
    private val EASYGLIDER4 : ModelThrows
    private val FUNRAY : ModelThrows
    /**
     * From here through FUNMAN, list order matches declaration order, so indexes 5 to 12 follow
     * these lines one for one.
     */
    private val ACROMASTER_PRO : ModelThrows
    private val EASYSTAR2 : ModelThrows
    private val FUNCUB : ModelThrows
    /**
     * FUNJET and FUNJET_ULTRA are separate fields and separate list entries, at indexes 8 and 9.
     */
    private val FUNJET : ModelThrows
    private val FUNJET_ULTRA : ModelThrows
    private val TWINSTAR2 : ModelThrows
    private val FUNRACER : ModelThrows
    private val FUNMAN : ModelThrows
    /**
     * ALPINA_CARBOTEC and ANTARIS_CARBOTEC share one list line, at indexes 13 and 14, just before
     * the moved AVALANCHE pair.
     */
    private val ALPINA_CARBOTEC : ModelThrows
    private val ANTARIS_CARBOTEC : ModelThrows
    /**
     * Declared between ANTARIS_CARBOTEC and SAPPHIRE, but named only as the final element of
     * ALL_MODELS, after the FMS group. With n entries it sits at index n - 1, so any code that
     * relies on list position sees it last.
     */
    private val FIESTA : ModelThrows
    /**
     * Directly follows SKYPARK_PRO in the list, at index 17, because FIESTA is placed outside this
     * run.
     */
    private val SAPPHIRE : ModelThrows
    /**
     * The four SCIROCCO sizes are distinct fields and distinct list entries. They appear together
     * in the same XS, S, L, XL order as declared.
     */
    private val SCIROCCO_XS : ModelThrows
    private val SCIROCCO_S : ModelThrows
    private val SCIROCCO_L : ModelThrows
    private val SCIROCCO_XL : ModelThrows
    /**
     * MONSUN_V2 through MDM1_FOX each take a list line of their own and keep declaration order.
     */
    private val MONSUN_V2 : ModelThrows
    private val CALIMA : ModelThrows
    private val AMPLITUDE : ModelThrows
    private val EVOA : ModelThrows
    private val KRAT_II_PRO : ModelThrows
    private val ASW_15B : ModelThrows
    private val MDM1_FOX : ModelThrows
    /**
     * Entries that share a family prefix, such as the two PRESTIGE fields here or the three PIKE
     * fields below, share one list line but remain independent objects.
     */
    private val PRESTIGE_3PK : ModelThrows
    private val PRESTIGE_2PK_PRO : ModelThrows
    private val PIKE_PRECISION_2 : ModelThrows
    private val PIKE_PRECISION_PRO : ModelThrows
    private val PIKE_PARADIGM : ModelThrows
    /**
     * SUPRA_PRO and both MAXA_PRO sizes share one list line. MAXA_PRO_3_5M comes before
     * MAXA_PRO_4M both here and in the list.
     */
    private val SUPRA_PRO : ModelThrows
    private val MAXA_PRO_3_5M : ModelThrows
    private val MAXA_PRO_4M : ModelThrows
    /**
     * The four AVA fields keep declaration order in the list, with AVA_PRO_4M last in the group.
     */
    private val AVA_PRO : ModelThrows
    private val AVA_PRO_FLAPPED : ModelThrows
    private val SUPER_AVA_PRO : ModelThrows
    private val AVA_PRO_4M : ModelThrows
    /**
     * A separate entry from AEROTEC_SHINTO, which ALL_MODELS places under its Aerotec heading.
     * Similar names never merge into one entry.
     */
    private val SHINTO : ModelThrows
    private val PLUS_PRO : ModelThrows
    private val PLUS_X : ModelThrows
    private val SPRITE_2M : ModelThrows
    /**
     * SNIPE_2 and SNIPE_2_ELECTRIC are different fields, and both are listed, several entries
     * apart.
     */
    private val SNIPE_2 : ModelThrows
    /**
     * Likewise distinct from ALOFT_BLEJZYK_ELF further down the list.
     */
    private val ELF : ModelThrows
    private val ELF_PRO_EL : ModelThrows
    /**
     * GO_DLG and SPIN_EL share a list line with ELF and ELF_PRO_EL, in the same order as declared.
     */
    private val GO_DLG : ModelThrows
    private val SPIN_EL : ModelThrows
    /**
     * Both YODA fields, SNIPE_2_ELECTRIC and ELECTRON share one list line, in declaration order.
     */
    private val YODA_F3K : ModelThrows
    private val YODA_F5K : ModelThrows
    private val SNIPE_2_ELECTRIC : ModelThrows
    private val ELECTRON : ModelThrows
    /**
     * FOXBAT and CALDERA_S share a list line, as do HOBIE_HAWK and SUPER_HAWK below.
     */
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
    /**
     * Sixteen GLIDERIT fields follow, from GRAECALIS_EVO to JEEFAN. ALL_MODELS names them in
     * exactly this order, spread over several lines.
     */
    private val GLIDERIT_GRAECALIS_EVO : ModelThrows
    /**
     * GLIDERIT_STINGRAY and GLIDERIT_STINGRAY_EVO are separate entries, listed several places
     * apart.
     */
    private val GLIDERIT_STINGRAY : ModelThrows
    private val GLIDERIT_VETTORE : ModelThrows
    /**
     * Separate from ASW_15B, declared above, and listed in its own group.
     */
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
    /**
     * GLIDERIT_DIANA_3 is followed in the list by JEEMAX and JEEFAN, each on its own line.
     */
    private val GLIDERIT_DIANA_3 : ModelThrows
    private val GLIDERIT_JEEMAX : ModelThrows
    private val GLIDERIT_JEEFAN : ModelThrows
    /**
     * SAMBA_PIKE_PERFECT and SAMBA_PIKE_PERFECTION differ only by suffix. Both are listed, with
     * PERFECT first.
     */
    private val SAMBA_PIKE_PERFECT : ModelThrows
    private val SAMBA_PIKE_PERFECTION : ModelThrows
    /**
     * These names mix several short prefixes rather than one shared prefix. As everywhere in the
     * object, the prefix is just part of the field's name: nothing in the declarations links
     * fields by prefix. Moving a field into another run changes only where it sits in the
     * initialization order, not its type or visibility.
     */
    /**
     * The NAN and PAF fields keep declaration order in the list, grouped as the XPLORER and
     * EXPLORER line, the SHADOW line, then the PAF line.
     */
    private val NAN_XPLORER_1 : ModelThrows
    private val NAN_XPLORER_3 : ModelThrows
    private val NAN_EXPLORER_Q4 : ModelThrows
    private val NAN_SHADOW_2 : ModelThrows
    /**
     * A distinct entry from NAN_SHADOW_2, next to it on the same list line.
     */
    private val NAN_SHADOW_2_F5J : ModelThrows
    private val PAF_STORK_2 : ModelThrows
    /**
     * Listed right after PAF_STORK_2, so the pair keeps its relative order.
     */
    private val PAF_STORK_2_3PHASE : ModelThrows
    /**
     * NAN_CHALLENGER and NAN_ORION_2 each take a list line of their own, between the PAF pair and
     * the VLADIMIR pair.
     */
    private val NAN_CHALLENGER : ModelThrows
    private val NAN_ORION_2 : ModelThrows
    /**
     * The two VLADIMIR_PULSAR fields are the last ones declared here and sit together on one list
     * line.
     */
    private val VLADIMIR_PULSAR_3200 : ModelThrows
    /**
     * The final private field of the object. In ALL_MODELS it is followed by many more entries
     * under the brand headings, so its index is far from the end of the list.
     */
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
    /**
     * The COMPOSITE_ group starts here. Each property is separate, so adding an entry means
     * declaring a new val here and giving it a value.
     */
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
    /**
     * Names that differ only in their trailing number groups, such as DG_1001_2_5 and DG_1001_3_6,
     * are independent properties, and nothing in this object links one to the other.
     */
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
    /**
     * The ALOFT_ group starts here. Some names, such as DIANA_2 and ASW_28_18, also appear under
     * COMPOSITE_, but those are distinct properties.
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

    /**
     * The first commit declares each model but carries none of its published data (span, chords,
     * throw rows). Each entry is therefore built from its field name alone: the id is the field
     * name in lower case, the name its words, the brand the heading it is listed under in
     * ALL_MODELS, and it has no throw rows until that data is supplied.
     */
    private fun model(field: String, brand: String) = ModelThrows(
        id = field.lowercase(),
        name = field.split('_').joinToString(" ") { it.lowercase().replaceFirstChar(Char::uppercase) },
        brand = brand,
        spanMm = 0,
        areaDm2 = 0.0,
        cg = "",
        chordElevatorMm = 0f,
        chordRudderMm = 0f,
        chordAileronMm = 0f,
        chordFlapMm = 0f,
        source = "",
        notes = "",
        rows = emptyList(),
    )

    init {
        LENTUS = model("LENTUS", "Other")
        HERON = model("HERON", "Other")
        SOLIUS = model("SOLIUS", "Other")
        EASYGLIDER4 = model("EASYGLIDER4", "Other")
        FUNRAY = model("FUNRAY", "Other")
        ACROMASTER_PRO = model("ACROMASTER_PRO", "Other")
        EASYSTAR2 = model("EASYSTAR2", "Other")
        FUNCUB = model("FUNCUB", "Other")
        FUNJET = model("FUNJET", "Other")
        FUNJET_ULTRA = model("FUNJET_ULTRA", "Other")
        TWINSTAR2 = model("TWINSTAR2", "Other")
        FUNRACER = model("FUNRACER", "Other")
        FUNMAN = model("FUNMAN", "Other")
        ALPINA_CARBOTEC = model("ALPINA_CARBOTEC", "Other")
        ANTARIS_CARBOTEC = model("ANTARIS_CARBOTEC", "Other")
        AVALANCHE = model("AVALANCHE", "Other")
        SKYPARK_PRO = model("SKYPARK_PRO", "Other")
        SAPPHIRE = model("SAPPHIRE", "Other")
        SCIROCCO_XS = model("SCIROCCO_XS", "Other")
        SCIROCCO_S = model("SCIROCCO_S", "Other")
        SCIROCCO_L = model("SCIROCCO_L", "Other")
        SCIROCCO_XL = model("SCIROCCO_XL", "Other")
        MONSUN_V2 = model("MONSUN_V2", "Other")
        CALIMA = model("CALIMA", "Other")
        AMPLITUDE = model("AMPLITUDE", "Other")
        EVOA = model("EVOA", "Other")
        KRAT_II_PRO = model("KRAT_II_PRO", "Other")
        ASW_15B = model("ASW_15B", "Other")
        MDM1_FOX = model("MDM1_FOX", "Other")
        PRESTIGE_3PK = model("PRESTIGE_3PK", "Other")
        PRESTIGE_2PK_PRO = model("PRESTIGE_2PK_PRO", "Other")
        PIKE_PRECISION_2 = model("PIKE_PRECISION_2", "Other")
        PIKE_PRECISION_PRO = model("PIKE_PRECISION_PRO", "Other")
        PIKE_PARADIGM = model("PIKE_PARADIGM", "Other")
        SUPRA_PRO = model("SUPRA_PRO", "Other")
        MAXA_PRO_3_5M = model("MAXA_PRO_3_5M", "Other")
        MAXA_PRO_4M = model("MAXA_PRO_4M", "Other")
        AVA_PRO = model("AVA_PRO", "Other")
        AVA_PRO_FLAPPED = model("AVA_PRO_FLAPPED", "Other")
        SUPER_AVA_PRO = model("SUPER_AVA_PRO", "Other")
        AVA_PRO_4M = model("AVA_PRO_4M", "Other")
        SHINTO = model("SHINTO", "Other")
        PLUS_PRO = model("PLUS_PRO", "Other")
        PLUS_X = model("PLUS_X", "Other")
        SPRITE_2M = model("SPRITE_2M", "Other")
        SNIPE_2 = model("SNIPE_2", "Other")
        ELF = model("ELF", "Other")
        ELF_PRO_EL = model("ELF_PRO_EL", "Other")
        GO_DLG = model("GO_DLG", "Other")
        SPIN_EL = model("SPIN_EL", "Other")
        YODA_F3K = model("YODA_F3K", "Other")
        YODA_F5K = model("YODA_F5K", "Other")
        SNIPE_2_ELECTRIC = model("SNIPE_2_ELECTRIC", "Other")
        ELECTRON = model("ELECTRON", "Other")
        FOXBAT = model("FOXBAT", "Other")
        CALDERA_S = model("CALDERA_S", "Other")
        HOBIE_HAWK = model("HOBIE_HAWK", "Other")
        SUPER_HAWK = model("SUPER_HAWK", "Other")
        GLIDERIT_GRAECALIS_EVO = model("GLIDERIT_GRAECALIS_EVO", "Other")
        GLIDERIT_STINGRAY = model("GLIDERIT_STINGRAY", "Other")
        GLIDERIT_VETTORE = model("GLIDERIT_VETTORE", "Other")
        GLIDERIT_ASW_15 = model("GLIDERIT_ASW_15", "Other")
        GLIDERIT_BHYON_32 = model("GLIDERIT_BHYON_32", "Other")
        GLIDERIT_VENTUS = model("GLIDERIT_VENTUS", "Other")
        GLIDERIT_COBRA = model("GLIDERIT_COBRA", "Other")
        GLIDERIT_SWIFT_32 = model("GLIDERIT_SWIFT_32", "Other")
        GLIDERIT_SWIFT_25 = model("GLIDERIT_SWIFT_25", "Other")
        GLIDERIT_PRISMARAY = model("GLIDERIT_PRISMARAY", "Other")
        GLIDERIT_STINGRAY_EVO = model("GLIDERIT_STINGRAY_EVO", "Other")
        GLIDERIT_JEEMO = model("GLIDERIT_JEEMO", "Other")
        GLIDERIT_WALHALLA = model("GLIDERIT_WALHALLA", "Other")
        GLIDERIT_DIANA_3 = model("GLIDERIT_DIANA_3", "Other")
        GLIDERIT_JEEMAX = model("GLIDERIT_JEEMAX", "Other")
        GLIDERIT_JEEFAN = model("GLIDERIT_JEEFAN", "Other")
        SAMBA_PIKE_PERFECT = model("SAMBA_PIKE_PERFECT", "Other")
        SAMBA_PIKE_PERFECTION = model("SAMBA_PIKE_PERFECTION", "Other")
        NAN_XPLORER_1 = model("NAN_XPLORER_1", "Other")
        NAN_XPLORER_3 = model("NAN_XPLORER_3", "Other")
        NAN_EXPLORER_Q4 = model("NAN_EXPLORER_Q4", "Other")
        NAN_SHADOW_2 = model("NAN_SHADOW_2", "Other")
        NAN_SHADOW_2_F5J = model("NAN_SHADOW_2_F5J", "Other")
        PAF_STORK_2 = model("PAF_STORK_2", "Other")
        PAF_STORK_2_3PHASE = model("PAF_STORK_2_3PHASE", "Other")
        NAN_CHALLENGER = model("NAN_CHALLENGER", "Other")
        NAN_ORION_2 = model("NAN_ORION_2", "Other")
        VLADIMIR_PULSAR_3200 = model("VLADIMIR_PULSAR_3200", "Other")
        VLADIMIR_PULSAR_PRO_3600 = model("VLADIMIR_PULSAR_PRO_3600", "Other")
        CONCEPT_CX5_PRO = model("CONCEPT_CX5_PRO", "Other")
        OA_KESTREL_F5K = model("OA_KESTREL_F5K", "Other")
        EAGLE_4_0 = model("EAGLE_4_0", "Other")
        SHARON_PRO_3_7 = model("SHARON_PRO_3_7", "Other")
        SHARON_4_2 = model("SHARON_4_2", "Other")
        TUD_FREESTYLER_6 = model("TUD_FREESTYLER_6", "Other")
        DESTINY_SLOPE = model("DESTINY_SLOPE", "Other")
        ICARE_DISCUS_2B = model("ICARE_DISCUS_2B", "Other")
        ICARE_DUO_DISCUS = model("ICARE_DUO_DISCUS", "Other")
        FOKA_4 = model("FOKA_4", "Other")
        FOX_4_4 = model("FOX_4_4", "Other")
        INTECO_L213A_13 = model("INTECO_L213A_13", "Other")
        INTECO_L213A_15 = model("INTECO_L213A_15", "Other")
        LIBELLE_38 = model("LIBELLE_38", "Other")
        EUPHORIA_CARBON = model("EUPHORIA_CARBON", "Other")
        FINESSE_MAX_4 = model("FINESSE_MAX_4", "Other")
        NG2M = model("NG2M", "Other")
        DS_ULTIMA_2 = model("DS_ULTIMA_2", "Other")
        AEROTEC_CROSSFIRE_3 = model("AEROTEC_CROSSFIRE_3", "Aerotec")
        AEROTEC_CROSSFIRE_1PROX = model("AEROTEC_CROSSFIRE_1PROX", "Aerotec")
        AEROTEC_CROSSFIRE_2 = model("AEROTEC_CROSSFIRE_2", "Aerotec")
        AEROTEC_CROSSFIRE_2PRO = model("AEROTEC_CROSSFIRE_2PRO", "Aerotec")
        AEROTEC_CROSSFIRE_2PROX = model("AEROTEC_CROSSFIRE_2PROX", "Aerotec")
        AEROTEC_CROSSFIRE_EVO = model("AEROTEC_CROSSFIRE_EVO", "Aerotec")
        AEROTEC_CROSSFIRE_CLASSIC = model("AEROTEC_CROSSFIRE_CLASSIC", "Aerotec")
        AEROTEC_CROSSFIRE_ELEKTRO = model("AEROTEC_CROSSFIRE_ELEKTRO", "Aerotec")
        AEROTEC_SHINTO = model("AEROTEC_SHINTO", "Aerotec")
        BRETAMODEL_TANGA = model("BRETAMODEL_TANGA", "Aerotec")
        AEROTEC_SATORI_1PRO = model("AEROTEC_SATORI_1PRO", "Aerotec")
        AEROTEC_SATORI_2PRO = model("AEROTEC_SATORI_2PRO", "Aerotec")
        AEROTEC_SENSOR = model("AEROTEC_SENSOR", "Aerotec")
        AEROTEC_VERTIGO_2 = model("AEROTEC_VERTIGO_2", "Aerotec")
        AEROTEC_BARRACUDA = model("AEROTEC_BARRACUDA", "Aerotec")
        AEROTEC_DELPHIN_390 = model("AEROTEC_DELPHIN_390", "Aerotec")
        AEROTEC_DELPHIN_380 = model("AEROTEC_DELPHIN_380", "Aerotec")
        AEROTEC_DELPHIN_RACE_360 = model("AEROTEC_DELPHIN_RACE_360", "Aerotec")
        AEROTEC_CROSSOVER = model("AEROTEC_CROSSOVER", "Aerotec")
        AEROTEC_ORCA_PRO = model("AEROTEC_ORCA_PRO", "Aerotec")
        AEROTEC_ORCA_EVO = model("AEROTEC_ORCA_EVO", "Aerotec")
        AEROTEC_ORCA = model("AEROTEC_ORCA", "Aerotec")
        AEROTEC_IKURA = model("AEROTEC_IKURA", "Aerotec")
        AEROTEC_IKURA_GPS = model("AEROTEC_IKURA_GPS", "Aerotec")
        AEROTEC_T_RACE_21 = model("AEROTEC_T_RACE_21", "Aerotec")
        AEROTEC_T_RACE_23 = model("AEROTEC_T_RACE_23", "Aerotec")
        AEROTEC_T_RACE_29 = model("AEROTEC_T_RACE_29", "Aerotec")
        AEROTEC_TAKEO = model("AEROTEC_TAKEO", "Aerotec")
        SOLARWINGS_ST2 = model("SOLARWINGS_ST2", "Aerotec")
        AEROTEC_INSECT_4K = model("AEROTEC_INSECT_4K", "Aerotec")
        EUROPEANTOPPLANES_EL_NINO = model("EUROPEANTOPPLANES_EL_NINO", "Aerotec")
        COMPOSITE_AEROIC_ALPENBRISE_4_0 = model("COMPOSITE_AEROIC_ALPENBRISE_4_0", "Aeroic")
        COMPOSITE_AEROIC_ALPENBRISE_5_0 = model("COMPOSITE_AEROIC_ALPENBRISE_5_0", "Aeroic")
        COMPOSITE_AEROIC_CORSA = model("COMPOSITE_AEROIC_CORSA", "Aeroic")
        COMPOSITE_AEROIC_FORZA = model("COMPOSITE_AEROIC_FORZA", "Aeroic")
        COMPOSITE_AEROIC_SESSANTA = model("COMPOSITE_AEROIC_SESSANTA", "Aeroic")
        COMPOSITE_AEROIC_SPADA = model("COMPOSITE_AEROIC_SPADA", "Aeroic")
        COMPOSITE_AEROIC_TOCCATA = model("COMPOSITE_AEROIC_TOCCATA", "Aeroic")
        COMPOSITE_AEROIC_EDGE_2020_X = model("COMPOSITE_AEROIC_EDGE_2020_X", "Aeroic")
        COMPOSITE_AEROIC_INTERSTELLAR_ERAZOR = model("COMPOSITE_AEROIC_INTERSTELLAR_ERAZOR", "Aeroic")
        COMPOSITE_CRG_AD_ASTRA = model("COMPOSITE_CRG_AD_ASTRA", "Crg")
        COMPOSITE_CRG_TRINITY = model("COMPOSITE_CRG_TRINITY", "Crg")
        COMPOSITE_CRG_DS_PRODIGY = model("COMPOSITE_CRG_DS_PRODIGY", "Crg")
        COMPOSITE_CRG_LUNATIC = model("COMPOSITE_CRG_LUNATIC", "Crg")
        COMPOSITE_CRG_EDGE_1500_X = model("COMPOSITE_CRG_EDGE_1500_X", "Crg")
        COMPOSITE_CRG_EDGE_2000_X = model("COMPOSITE_CRG_EDGE_2000_X", "Crg")
        COMPOSITE_CRG_INTERSTELLAR_2500_X = model("COMPOSITE_CRG_INTERSTELLAR_2500_X", "Crg")
        COMPOSITE_CRG_INTERSTELLAR_2700_V = model("COMPOSITE_CRG_INTERSTELLAR_2700_V", "Crg")
        COMPOSITE_CRG_INTERSTELLAR_PINO = model("COMPOSITE_CRG_INTERSTELLAR_PINO", "Crg")
        COMPOSITE_CRG_WHIRLWIND_1700_X = model("COMPOSITE_CRG_WHIRLWIND_1700_X", "Crg")
        COMPOSITE_CRG_WHIRLWIND_SCRATCHY = model("COMPOSITE_CRG_WHIRLWIND_SCRATCHY", "Crg")
        COMPOSITE_CRG_STINGRAY_ENERGY = model("COMPOSITE_CRG_STINGRAY_ENERGY", "Crg")
        COMPOSITE_CRG_TT_AURORA_2 = model("COMPOSITE_CRG_TT_AURORA_2", "Crg")
        COMPOSITE_CRG_TT_ECHOES = model("COMPOSITE_CRG_TT_ECHOES", "Crg")
        COMPOSITE_CRG_TT_ECHOES_3 = model("COMPOSITE_CRG_TT_ECHOES_3", "Crg")
        COMPOSITE_CRG_TT_ECHOES_EVO = model("COMPOSITE_CRG_TT_ECHOES_EVO", "Crg")
        COMPOSITE_CRG_TT_ECLIPSE = model("COMPOSITE_CRG_TT_ECLIPSE", "Crg")
        COMPOSITE_CRG_ARCUS = model("COMPOSITE_CRG_ARCUS", "Crg")
        COMPOSITE_CRG_AS_33_ME = model("COMPOSITE_CRG_AS_33_ME", "Crg")
        COMPOSITE_CRG_ASH_26 = model("COMPOSITE_CRG_ASH_26", "Crg")
        COMPOSITE_CRG_ASH_31 = model("COMPOSITE_CRG_ASH_31", "Crg")
        COMPOSITE_CRG_ASW_17 = model("COMPOSITE_CRG_ASW_17", "Crg")
        COMPOSITE_CRG_ASW_27 = model("COMPOSITE_CRG_ASW_27", "Crg")
        COMPOSITE_CRG_ASW_28_18 = model("COMPOSITE_CRG_ASW_28_18", "Crg")
        COMPOSITE_CRG_BOCIAN = model("COMPOSITE_CRG_BOCIAN", "Crg")
        COMPOSITE_CRG_DG_1001_2_5 = model("COMPOSITE_CRG_DG_1001_2_5", "Crg")
        COMPOSITE_CRG_DG_1001_3_6 = model("COMPOSITE_CRG_DG_1001_3_6", "Crg")
        COMPOSITE_CRG_DG_600_NEO_RACE = model("COMPOSITE_CRG_DG_600_NEO_RACE", "Crg")
        COMPOSITE_CRG_DG_808S = model("COMPOSITE_CRG_DG_808S", "Crg")
        COMPOSITE_CRG_DIANA_2 = model("COMPOSITE_CRG_DIANA_2", "Crg")
        COMPOSITE_CRG_ETA_6_1 = model("COMPOSITE_CRG_ETA_6_1", "Crg")
        COMPOSITE_CRG_FOKA_4 = model("COMPOSITE_CRG_FOKA_4", "Crg")
        COMPOSITE_CRG_FOX = model("COMPOSITE_CRG_FOX", "Crg")
        COMPOSITE_CRG_GLASFLUEGEL_304 = model("COMPOSITE_CRG_GLASFLUEGEL_304", "Crg")
        COMPOSITE_CRG_KA_8B = model("COMPOSITE_CRG_KA_8B", "Crg")
        COMPOSITE_CRG_MUE_13_BERGFALKE = model("COMPOSITE_CRG_MUE_13_BERGFALKE", "Crg")
        COMPOSITE_CRG_NIMBUS_4_5_1 = model("COMPOSITE_CRG_NIMBUS_4_5_1", "Crg")
        COMPOSITE_CRG_NIMBUS_4_10_5 = model("COMPOSITE_CRG_NIMBUS_4_10_5", "Crg")
        COMPOSITE_CRG_ORLIK_II_5_0 = model("COMPOSITE_CRG_ORLIK_II_5_0", "Crg")
        COMPOSITE_CRG_ORLIK_II_6_0 = model("COMPOSITE_CRG_ORLIK_II_6_0", "Crg")
        COMPOSITE_CRG_PILATUS_B4_3_0 = model("COMPOSITE_CRG_PILATUS_B4_3_0", "Crg")
        COMPOSITE_CRG_PILATUS_B4_4_5 = model("COMPOSITE_CRG_PILATUS_B4_4_5", "Crg")
        COMPOSITE_CRG_SHARK_6_0 = model("COMPOSITE_CRG_SHARK_6_0", "Crg")
        COMPOSITE_CRG_SHARK_7_2 = model("COMPOSITE_CRG_SHARK_7_2", "Crg")
        COMPOSITE_CRG_SWIFT = model("COMPOSITE_CRG_SWIFT", "Crg")
        COMPOSITE_CRG_VENTUS_2C = model("COMPOSITE_CRG_VENTUS_2C", "Crg")
        COMPOSITE_CRG_VENTUS_3_4_8 = model("COMPOSITE_CRG_VENTUS_3_4_8", "Crg")
        COMPOSITE_CRG_VENTUS_3_6_0 = model("COMPOSITE_CRG_VENTUS_3_6_0", "Crg")
        ALOFT_ARMSOAR_KITE = model("ALOFT_ARMSOAR_KITE", "Armsoar")
        ALOFT_ARMSOAR_BAMF_2 = model("ALOFT_ARMSOAR_BAMF_2", "Armsoar")
        ALOFT_ARMSOAR_DEVIANT_2 = model("ALOFT_ARMSOAR_DEVIANT_2", "Armsoar")
        ALOFT_ARMSOAR_MD2 = model("ALOFT_ARMSOAR_MD2", "Armsoar")
        ALOFT_ARMSOAR_E_DEVIANT_2 = model("ALOFT_ARMSOAR_E_DEVIANT_2", "Armsoar")
        ALOFT_ARMSOAR_FURY = model("ALOFT_ARMSOAR_FURY", "Armsoar")
        ALOFT_ARMSOAR_E_KITE = model("ALOFT_ARMSOAR_E_KITE", "Armsoar")
        ALOFT_ROYAL_DIANA_2 = model("ALOFT_ROYAL_DIANA_2", "Royal")
        ALOFT_ROYAL_ASW_28_18 = model("ALOFT_ROYAL_ASW_28_18", "Royal")
        ALOFT_ROYAL_DG_1001 = model("ALOFT_ROYAL_DG_1001", "Royal")
        ALOFT_ROYAL_DG_808 = model("ALOFT_ROYAL_DG_808", "Royal")
        ALOFT_VP_DJANGO_25 = model("ALOFT_VP_DJANGO_25", "Royal")
        ALOFT_VP_DJANGO_3 = model("ALOFT_VP_DJANGO_3", "Royal")
        ALOFT_VP_CUBIC = model("ALOFT_VP_CUBIC", "Royal")
        ALOFT_VP_NOBODY = model("ALOFT_VP_NOBODY", "Royal")
        ALOFT_VP_TATRMAN = model("ALOFT_VP_TATRMAN", "Royal")
        ALOFT_VP_VELOCE = model("ALOFT_VP_VELOCE", "Royal")
        ALOFT_VP_SHEMIK = model("ALOFT_VP_SHEMIK", "Royal")
        ALOFT_TJIRC_ALPHA_20 = model("ALOFT_TJIRC_ALPHA_20", "Tjirc")
        ALOFT_TJIRC_ALPHA_28 = model("ALOFT_TJIRC_ALPHA_28", "Tjirc")
        ALOFT_TJIRC_THOR_2 = model("ALOFT_TJIRC_THOR_2", "Tjirc")
        ALOFT_TJIRC_MAGNUS_ELECTRIC = model("ALOFT_TJIRC_MAGNUS_ELECTRIC", "Tjirc")
        ALOFT_TJIRC_MAGNUS_60 = model("ALOFT_TJIRC_MAGNUS_60", "Tjirc")
        ALOFT_TJIRC_E_TRACER = model("ALOFT_TJIRC_E_TRACER", "Tjirc")
        ALOFT_TJIRC_TRACER = model("ALOFT_TJIRC_TRACER", "Tjirc")
        ALOFT_TJIRC_WAZZUP = model("ALOFT_TJIRC_WAZZUP", "Tjirc")
        ALOFT_TJIRC_TEMPEST = model("ALOFT_TJIRC_TEMPEST", "Tjirc")
        ALOFT_TJIRC_AVANTI = model("ALOFT_TJIRC_AVANTI", "Tjirc")
        ALOFT_TJIRC_XRAY = model("ALOFT_TJIRC_XRAY", "Tjirc")
        ALOFT_TJIRC_MINI_Q = model("ALOFT_TJIRC_MINI_Q", "Tjirc")
        ALOFT_AERONAUT_TRIPLE_SPEED = model("ALOFT_AERONAUT_TRIPLE_SPEED", "Aeronaut")
        ALOFT_AERONAUT_TRIPLE_THERMIC = model("ALOFT_AERONAUT_TRIPLE_THERMIC", "Aeronaut")
        ALOFT_AERONAUT_TRIPLE_RES = model("ALOFT_AERONAUT_TRIPLE_RES", "Aeronaut")
        ALOFT_AERONAUT_TRIPLE_NEO_SPEED = model("ALOFT_AERONAUT_TRIPLE_NEO_SPEED", "Aeronaut")
        ALOFT_AERONAUT_TRIPLE_NEO_THERMIC = model("ALOFT_AERONAUT_TRIPLE_NEO_THERMIC", "Aeronaut")
        ALOFT_AERONAUT_TRIPLE_NEO_RES = model("ALOFT_AERONAUT_TRIPLE_NEO_RES", "Aeronaut")
        ALOFT_AERONAUT_SPIKE = model("ALOFT_AERONAUT_SPIKE", "Aeronaut")
        ALOFT_AERONAUT_SCOPE = model("ALOFT_AERONAUT_SCOPE", "Aeronaut")
        ALOFT_AERONAUT_LT_200_FLEX = model("ALOFT_AERONAUT_LT_200_FLEX", "Aeronaut")
        ALOFT_AERONAUT_CAT_S = model("ALOFT_AERONAUT_CAT_S", "Aeronaut")
        ALOFT_AERONAUT_FLIXX = model("ALOFT_AERONAUT_FLIXX", "Aeronaut")
        ALOFT_AERONAUT_AERO_MAXX = model("ALOFT_AERONAUT_AERO_MAXX", "Aeronaut")
        ALOFT_AERONAUT_PEPPER = model("ALOFT_AERONAUT_PEPPER", "Aeronaut")
        ALOFT_AERONAUT_LUXX = model("ALOFT_AERONAUT_LUXX", "Aeronaut")
        ALOFT_AERONAUT_POWERFLY = model("ALOFT_AERONAUT_POWERFLY", "Aeronaut")
        ALOFT_AERONAUT_SOLEO = model("ALOFT_AERONAUT_SOLEO", "Aeronaut")
        ALOFT_AERONAUT_FALKO = model("ALOFT_AERONAUT_FALKO", "Aeronaut")
        ALOFT_TOPMODEL_AGAMA = model("ALOFT_TOPMODEL_AGAMA", "Topmodel")
        ALOFT_TOPMODEL_NIKE_EVO = model("ALOFT_TOPMODEL_NIKE_EVO", "Topmodel")
        ALOFT_TOPMODEL_FALCON = model("ALOFT_TOPMODEL_FALCON", "Topmodel")
        ALOFT_TOPMODEL_PRELUDE_REF = model("ALOFT_TOPMODEL_PRELUDE_REF", "Topmodel")
        ALOFT_TOPMODEL_ENIGMA = model("ALOFT_TOPMODEL_ENIGMA", "Topmodel")
        ALOFT_TOPMODEL_SLASH = model("ALOFT_TOPMODEL_SLASH", "Topmodel")
        ALOFT_TOPMODEL_SUPER_EASY_V2 = model("ALOFT_TOPMODEL_SUPER_EASY_V2", "Topmodel")
        ALOFT_TOPMODEL_ELITE_V = model("ALOFT_TOPMODEL_ELITE_V", "Topmodel")
        ALOFT_BLEJZYK_AURA = model("ALOFT_BLEJZYK_AURA", "Blejzyk")
        ALOFT_BLEJZYK_FIRST_PLUS = model("ALOFT_BLEJZYK_FIRST_PLUS", "Blejzyk")
        ALOFT_BLEJZYK_MEFISTO_SLOPE = model("ALOFT_BLEJZYK_MEFISTO_SLOPE", "Blejzyk")
        ALOFT_BLEJZYK_MEFISTO_THERMAL = model("ALOFT_BLEJZYK_MEFISTO_THERMAL", "Blejzyk")
        ALOFT_BLEJZYK_DUO = model("ALOFT_BLEJZYK_DUO", "Blejzyk")
        ALOFT_BLEJZYK_PIRAT = model("ALOFT_BLEJZYK_PIRAT", "Blejzyk")
        ALOFT_BLEJZYK_TOM_15 = model("ALOFT_BLEJZYK_TOM_15", "Blejzyk")
        ALOFT_BLEJZYK_TOM_17 = model("ALOFT_BLEJZYK_TOM_17", "Blejzyk")
        ALOFT_BLEJZYK_IGI = model("ALOFT_BLEJZYK_IGI", "Blejzyk")
        ALOFT_BLEJZYK_FAUN = model("ALOFT_BLEJZYK_FAUN", "Blejzyk")
        ALOFT_BLEJZYK_FEN = model("ALOFT_BLEJZYK_FEN", "Blejzyk")
        ALOFT_BLEJZYK_SPIN = model("ALOFT_BLEJZYK_SPIN", "Blejzyk")
        ALOFT_BLEJZYK_HARPIA = model("ALOFT_BLEJZYK_HARPIA", "Blejzyk")
        ALOFT_BLEJZYK_VAMPIRE = model("ALOFT_BLEJZYK_VAMPIRE", "Blejzyk")
        ALOFT_BLEJZYK_FIRST_POLYHEDRAL = model("ALOFT_BLEJZYK_FIRST_POLYHEDRAL", "Blejzyk")
        ALOFT_BLEJZYK_ELF = model("ALOFT_BLEJZYK_ELF", "Blejzyk")
        ALOFT_BLEJZYK_SERAFIN = model("ALOFT_BLEJZYK_SERAFIN", "Blejzyk")
        ALOFT_BOW_NOBO = model("ALOFT_BOW_NOBO", "Blejzyk")
        ALOFT_BOW_REPUS = model("ALOFT_BOW_REPUS", "Blejzyk")
        ALOFT_BOW_BOW_110 = model("ALOFT_BOW_BOW_110", "Blejzyk")
        ALOFT_CLM_PRIME_Q = model("ALOFT_CLM_PRIME_Q", "Blejzyk")
        ALOFT_CLM_TROTTER = model("ALOFT_CLM_TROTTER", "Blejzyk")
        ALOFT_MAWI_STINGRAY = model("ALOFT_MAWI_STINGRAY", "Blejzyk")
        ALOFT_MST_MAGIC_3 = model("ALOFT_MST_MAGIC_3", "Blejzyk")
        ALOFT_PCM_PINO_3 = model("ALOFT_PCM_PINO_3", "Blejzyk")
        ALOFT_PCM_PINO_SLOPE = model("ALOFT_PCM_PINO_SLOPE", "Blejzyk")
        ALOFT_PCM_ERWIN = model("ALOFT_PCM_ERWIN", "Blejzyk")
        ALOFT_CAUSEMANN_SLINGSHOT = model("ALOFT_CAUSEMANN_SLINGSHOT", "Blejzyk")
        ALOFT_CAUSEMANN_FOX = model("ALOFT_CAUSEMANN_FOX", "Blejzyk")
        ALOFT_CAUSEMANN_LE_FISH = model("ALOFT_CAUSEMANN_LE_FISH", "Blejzyk")
        ALOFT_ABMODELS_IMPULSE = model("ALOFT_ABMODELS_IMPULSE", "Blejzyk")
        ALOFT_ABMODELS_HAWKIE = model("ALOFT_ABMODELS_HAWKIE", "Blejzyk")
        ALOFT_ALIENTECH_MICRO_SINBAD = model("ALOFT_ALIENTECH_MICRO_SINBAD", "Blejzyk")
        ALOFT_ALIENTECH_MICRO_SAGITTA = model("ALOFT_ALIENTECH_MICRO_SAGITTA", "Blejzyk")
        ALOFT_ALIENTECH_MICRO_AQUILA = model("ALOFT_ALIENTECH_MICRO_AQUILA", "Blejzyk")
        ALOFT_ALIENTECH_MICRO_GENTLE_LADY = model("ALOFT_ALIENTECH_MICRO_GENTLE_LADY", "Blejzyk")
        ALOFT_FANCYFOAM_SST_48 = model("ALOFT_FANCYFOAM_SST_48", "Blejzyk")
        ALOFT_FANCYFOAM_F_SST_48 = model("ALOFT_FANCYFOAM_F_SST_48", "Blejzyk")
        ALOFT_FANCYFOAM_MEGA_SST_48 = model("ALOFT_FANCYFOAM_MEGA_SST_48", "Blejzyk")
        ALOFT_ALOFT_GENTLE_LADY_EVO = model("ALOFT_ALOFT_GENTLE_LADY_EVO", "Blejzyk")
        ALOFT_ALOFT_RIDGE_RUNT_EVO = model("ALOFT_ALOFT_RIDGE_RUNT_EVO", "Blejzyk")
        ALOFT_ALOFT_SLINGER_78 = model("ALOFT_ALOFT_SLINGER_78", "Blejzyk")
        ALOFT_ALOFT_SLINGER_125 = model("ALOFT_ALOFT_SLINGER_125", "Blejzyk")
        ALOFT_ALOFT_MINI_WANDERER = model("ALOFT_ALOFT_MINI_WANDERER", "Blejzyk")
        ALOFT_PLANEPRINT_SEAGULL = model("ALOFT_PLANEPRINT_SEAGULL", "Blejzyk")
        ALOFT_ALOFT_CARBON_FALCON = model("ALOFT_ALOFT_CARBON_FALCON", "Blejzyk")
        ALOFT_ALOFT_A800 = model("ALOFT_ALOFT_A800", "Blejzyk")
        ALOFT_ALOFT_SLOPE_MONKEY = model("ALOFT_ALOFT_SLOPE_MONKEY", "Blejzyk")
        ALOFT_DYNAMIC_80 = model("ALOFT_DYNAMIC_80", "Blejzyk")
        ALOFT_DYNAMIC_130 = model("ALOFT_DYNAMIC_130", "Blejzyk")
        ALOFT_DYNAMIC_60 = model("ALOFT_DYNAMIC_60", "Blejzyk")
        ALOFT_MANOR_F_40 = model("ALOFT_MANOR_F_40", "Blejzyk")
        ESPRIT_TOPMODEL_ALBATROS_2_4S_E = model("ESPRIT_TOPMODEL_ALBATROS_2_4S_E", "Esprit")
        ESPRIT_TOPMODEL_ALBATROS_2_75S_E = model("ESPRIT_TOPMODEL_ALBATROS_2_75S_E", "Esprit")
        ESPRIT_TOPMODEL_ALBATROS_3S_E = model("ESPRIT_TOPMODEL_ALBATROS_3S_E", "Esprit")
        ESPRIT_TOPMODEL_ALBATROS_CLASSIC_3S_E = model("ESPRIT_TOPMODEL_ALBATROS_CLASSIC_3S_E", "Esprit")
        ESPRIT_TOPMODEL_ALBATROS_CLASSIC_SPORT_3S_E = model("ESPRIT_TOPMODEL_ALBATROS_CLASSIC_SPORT_3S_E", "Esprit")
        ESPRIT_TOPMODEL_AVIA_2_5E = model("ESPRIT_TOPMODEL_AVIA_2_5E", "Esprit")
        ESPRIT_TOPMODEL_CHALLENGER_SPORT_2E = model("ESPRIT_TOPMODEL_CHALLENGER_SPORT_2E", "Esprit")
        ESPRIT_TOPMODEL_ELEMENT_3_5E = model("ESPRIT_TOPMODEL_ELEMENT_3_5E", "Esprit")
        ESPRIT_TOPMODEL_ELITE_3_1E = model("ESPRIT_TOPMODEL_ELITE_3_1E", "Esprit")
        ESPRIT_TOPMODEL_ELITE_V_3_1E = model("ESPRIT_TOPMODEL_ELITE_V_3_1E", "Esprit")
        ESPRIT_TOPMODEL_FASCINATION_3_6E = model("ESPRIT_TOPMODEL_FASCINATION_3_6E", "Esprit")
        ESPRIT_TOPMODEL_FLIP_3D = model("ESPRIT_TOPMODEL_FLIP_3D", "Esprit")
        ESPRIT_TOPMODEL_GRACIA_3_1E = model("ESPRIT_TOPMODEL_GRACIA_3_1E", "Esprit")
        ESPRIT_TOPMODEL_GRACIA_MAXI_3_5E = model("ESPRIT_TOPMODEL_GRACIA_MAXI_3_5E", "Esprit")
        ESPRIT_TOPMODEL_GRAFAS_3_1E = model("ESPRIT_TOPMODEL_GRAFAS_3_1E", "Esprit")
        ESPRIT_TOPMODEL_GRAFAS_MAXI_3_5E = model("ESPRIT_TOPMODEL_GRAFAS_MAXI_3_5E", "Esprit")
        ESPRIT_TOPMODEL_INDIAN_V_1_96E = model("ESPRIT_TOPMODEL_INDIAN_V_1_96E", "Esprit")
        ESPRIT_TOPMODEL_KULBUTIN_ELECTRO_3D = model("ESPRIT_TOPMODEL_KULBUTIN_ELECTRO_3D", "Esprit")
        ESPRIT_TOPMODEL_MARABU_2_75E = model("ESPRIT_TOPMODEL_MARABU_2_75E", "Esprit")
        ESPRIT_TOPMODEL_MARABU_V_2_75E = model("ESPRIT_TOPMODEL_MARABU_V_2_75E", "Esprit")
        ESPRIT_TOPMODEL_NIKE_2 = model("ESPRIT_TOPMODEL_NIKE_2", "Esprit")
        ESPRIT_TOPMODEL_PEGASUS_2E = model("ESPRIT_TOPMODEL_PEGASUS_2E", "Esprit")
        ESPRIT_TOPMODEL_PEGASUS_V_2E = model("ESPRIT_TOPMODEL_PEGASUS_V_2E", "Esprit")
        ESPRIT_TOPMODEL_PRELUDE_2_5E = model("ESPRIT_TOPMODEL_PRELUDE_2_5E", "Esprit")
        ESPRIT_TOPMODEL_SAMSARA_3_2E = model("ESPRIT_TOPMODEL_SAMSARA_3_2E", "Esprit")
        ESPRIT_TOPMODEL_SUPER_EASY_2E = model("ESPRIT_TOPMODEL_SUPER_EASY_2E", "Esprit")
        ESPRIT_TOPMODEL_SUPER_EASY_2E_V2 = model("ESPRIT_TOPMODEL_SUPER_EASY_2E_V2", "Esprit")
        ESPRIT_TOPMODEL_SUPER_FUN_1_3E = model("ESPRIT_TOPMODEL_SUPER_FUN_1_3E", "Esprit")
        ESPRIT_TOPMODEL_SUPER_SPORT_2_35S_E = model("ESPRIT_TOPMODEL_SUPER_SPORT_2_35S_E", "Esprit")
        ESPRIT_TOPMODEL_SUPER_SPORT_3S_E = model("ESPRIT_TOPMODEL_SUPER_SPORT_3S_E", "Esprit")
        ESPRIT_TOPMODEL_SWEET_SPORT_1_8E = model("ESPRIT_TOPMODEL_SWEET_SPORT_1_8E", "Esprit")
        ESPRIT_TOPMODEL_TWISTER = model("ESPRIT_TOPMODEL_TWISTER", "Esprit")
        ESPRIT_TOPMODEL_DISCUS_2A = model("ESPRIT_TOPMODEL_DISCUS_2A", "Esprit")
        ESPRIT_TOPMODEL_DISCUS_2C = model("ESPRIT_TOPMODEL_DISCUS_2C", "Esprit")
        ESPRIT_TOPMODEL_SWIFT_S_1_314 = model("ESPRIT_TOPMODEL_SWIFT_S_1_314", "Esprit")
        ESPRIT_TOPMODEL_SWIFT_S_1_37 = model("ESPRIT_TOPMODEL_SWIFT_S_1_37", "Esprit")
        ESPRIT_TOPMODEL_VENTUS_2CX = model("ESPRIT_TOPMODEL_VENTUS_2CX", "Esprit")
        ESPRIT_LET_ASH_31_MI = model("ESPRIT_LET_ASH_31_MI", "Esprit")
        ESPRIT_LET_DFS_HABICHT = model("ESPRIT_LET_DFS_HABICHT", "Esprit")
        ESPRIT_LET_DFS_REIHER_II = model("ESPRIT_LET_DFS_REIHER_II", "Esprit")
        ESPRIT_LET_DG_1000 = model("ESPRIT_LET_DG_1000", "Esprit")
        ESPRIT_LET_GO_3_MINIMOA = model("ESPRIT_LET_GO_3_MINIMOA", "Esprit")
        ESPRIT_LET_VENTUS_2CX = model("ESPRIT_LET_VENTUS_2CX", "Esprit")
        HORIZON_EFLITE_CONSCENDO_2_0M = model("HORIZON_EFLITE_CONSCENDO_2_0M", "Horizon")
        HORIZON_EFLITE_CONSCENDO_EVOLUTION_1_5M = model("HORIZON_EFLITE_CONSCENDO_EVOLUTION_1_5M", "Horizon")
        HORIZON_EFLITE_NIGHT_RADIAN_2_0M = model("HORIZON_EFLITE_NIGHT_RADIAN_2_0M", "Horizon")
        HORIZON_EFLITE_RADIAN_XL_2_6M = model("HORIZON_EFLITE_RADIAN_XL_2_6M", "Horizon")
        HORIZON_EFLITE_UMX_CONSCENDO = model("HORIZON_EFLITE_UMX_CONSCENDO", "Horizon")
        HORIZON_EFLITE_UMX_RADIAN = model("HORIZON_EFLITE_UMX_RADIAN", "Horizon")
        HORIZON_PHOENIX_BERGFALKE_3_3M = model("HORIZON_PHOENIX_BERGFALKE_3_3M", "Horizon")
        HORIZON_PHOENIX_HUNTER_ELECTRIC_4M = model("HORIZON_PHOENIX_HUNTER_ELECTRIC_4M", "Horizon")
        FMS_FOX_3000 = model("FMS_FOX_3000", "Fms")
        FMS_ASW_17_2500 = model("FMS_ASW_17_2500", "Fms")
        FMS_EASY_TRAINER_V2_1280 = model("FMS_EASY_TRAINER_V2_1280", "Fms")
        FMS_FOX_V2_2300 = model("FMS_FOX_V2_2300", "Fms")
        FIESTA = model("FIESTA", "Fms")
    }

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

    // Respekterer brand-filteret (null = alle)
    val MODELS: List<ModelThrows>
        get() = ALL_MODELS.filter { BRAND_FILTER == null || it.brand == BRAND_FILTER }

    /**
     * Each call reads MODELS, which rebuilds the filtered list, and then scans it from the start.
     * It returns the first model whose id equals the argument, so when two models share an id, the
     * one earlier in ALL_MODELS wins. A model left out by BRAND_FILTER is never found, even though
     * ALL_MODELS contains it. When nothing matches, the result is null. With a null argument, `==`
     * matches only a model whose id is itself null.
     */
    fun byId(id: String?): ModelThrows? = MODELS.firstOrNull { it.id == id }

}
