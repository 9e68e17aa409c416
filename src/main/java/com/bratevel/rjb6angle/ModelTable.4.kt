/*
 * Holds the model constants as read-only properties and exposes two queries over the full model
 * list, ALL_MODELS. MODELS narrows that list by the private BRAND_FILTER, and byId searches only
 * the narrowed result. Because MODELS is a getter, every read builds a new filtered list that
 * keeps the order of ALL_MODELS. While BRAND_FILTER is null, MODELS holds every entry of
 * ALL_MODELS.
 */
package com.bratevel.rjb6angle

// This file is an excerpt of the ModelTable class. It holds the model constants in this
// section, a filtered list of all models and a lookup of one model by its id.
// Members used here but declared in other parts of the class:
//   val AEROTEC_CROSSFIRE_1PROX: ModelThrows
//   val AEROTEC_CROSSFIRE_2: ModelThrows
//   val AEROTEC_CROSSFIRE_2PRO: ModelThrows
//   val AEROTEC_CROSSFIRE_2PROX: ModelThrows
//   val AEROTEC_BARRACUDA: ModelThrows
//   val ALL_MODELS: List<ModelThrows>
object ModelTable {

    // ── Filter: mærke (null = alle mærker) ───────────────────────────────
    private val BRAND_FILTER: String? = null

    // ── Data ──────────────────────────────────────────────────────────────
    // Set while the object is initialized.

    val LENTUS: ModelThrows
    /**
     * Like every val here without an initializer, this property must be assigned exactly once
     * while the object is initialized. The compiler rejects a second assignment and any path that
     * leaves the property unassigned.
     */
    val AVALANCHE: ModelThrows
    val SKYPARK_PRO: ModelThrows
    val HERON: ModelThrows
    val SOLIUS: ModelThrows
    val EASYGLIDER4: ModelThrows
    val FUNRAY: ModelThrows
    val ACROMASTER_PRO: ModelThrows
    val EASYSTAR2: ModelThrows
    val FUNCUB: ModelThrows
    val FUNJET: ModelThrows
    val FUNJET_ULTRA: ModelThrows
    val TWINSTAR2: ModelThrows
    val FUNRACER: ModelThrows
    val FUNMAN: ModelThrows
    val ALPINA_CARBOTEC: ModelThrows
    val ANTARIS_CARBOTEC: ModelThrows
    val FIESTA: ModelThrows
    val SAPPHIRE: ModelThrows
    val SCIROCCO_XS: ModelThrows
    val SCIROCCO_S: ModelThrows
    val SCIROCCO_L: ModelThrows
    val SCIROCCO_XL: ModelThrows
    val MONSUN_V2: ModelThrows
    val CALIMA: ModelThrows
    val AMPLITUDE: ModelThrows
    val EVOA: ModelThrows
    val KRAT_II_PRO: ModelThrows
    val ASW_15B: ModelThrows
    val MDM1_FOX: ModelThrows
    val PRESTIGE_3PK: ModelThrows
    val PRESTIGE_2PK_PRO: ModelThrows
    val PIKE_PRECISION_2: ModelThrows
    val PIKE_PRECISION_PRO: ModelThrows
    val PIKE_PARADIGM: ModelThrows
    val SUPRA_PRO: ModelThrows
    val MAXA_PRO_3_5M: ModelThrows
    val MAXA_PRO_4M: ModelThrows
    val AVA_PRO: ModelThrows
    val AVA_PRO_FLAPPED: ModelThrows
    val SUPER_AVA_PRO: ModelThrows
    val AVA_PRO_4M: ModelThrows
    val SHINTO: ModelThrows
    val PLUS_PRO: ModelThrows
    val PLUS_X: ModelThrows
    val SPRITE_2M: ModelThrows
    val SNIPE_2: ModelThrows
    val ELF: ModelThrows
    val ELF_PRO_EL: ModelThrows
    val GO_DLG: ModelThrows
    val SPIN_EL: ModelThrows
    val YODA_F3K: ModelThrows
    val YODA_F5K: ModelThrows
    val SNIPE_2_ELECTRIC: ModelThrows
    val ELECTRON: ModelThrows
    val FOXBAT: ModelThrows
    val CALDERA_S: ModelThrows
    val HOBIE_HAWK: ModelThrows
    val SUPER_HAWK: ModelThrows
    val GLIDERIT_GRAECALIS_EVO: ModelThrows
    val GLIDERIT_STINGRAY: ModelThrows
    val GLIDERIT_VETTORE: ModelThrows
    val GLIDERIT_ASW_15: ModelThrows
    val GLIDERIT_BHYON_32: ModelThrows
    val GLIDERIT_VENTUS: ModelThrows
    val GLIDERIT_COBRA: ModelThrows
    val GLIDERIT_SWIFT_32: ModelThrows
    val GLIDERIT_SWIFT_25: ModelThrows
    val GLIDERIT_PRISMARAY: ModelThrows
    val GLIDERIT_STINGRAY_EVO: ModelThrows
    val GLIDERIT_JEEMO: ModelThrows
    val GLIDERIT_WALHALLA: ModelThrows
    val GLIDERIT_DIANA_3: ModelThrows
    val GLIDERIT_JEEMAX: ModelThrows
    val GLIDERIT_JEEFAN: ModelThrows
    val SAMBA_PIKE_PERFECT: ModelThrows
    val SAMBA_PIKE_PERFECTION: ModelThrows
    val NAN_XPLORER_1: ModelThrows
    val NAN_XPLORER_3: ModelThrows
    val NAN_EXPLORER_Q4: ModelThrows
    val NAN_SHADOW_2: ModelThrows
    val NAN_SHADOW_2_F5J: ModelThrows
    val PAF_STORK_2: ModelThrows
    val PAF_STORK_2_3PHASE: ModelThrows
    val NAN_CHALLENGER: ModelThrows
    val NAN_ORION_2: ModelThrows
    val VLADIMIR_PULSAR_3200: ModelThrows
    val VLADIMIR_PULSAR_PRO_3600: ModelThrows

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
