package com.bratevel.rjb6angle

/**
 * Holds one fixed pair of Double values per model name. As an object it is created once, on first
 * access, and every val is read-only, so all callers share the same values.
 */
object ModelTable {
    /**
     * Each entry is a Pair built with the infix to and read as first and second. In most rows the
     * second value is 2.5 times the first, here 0.1 × 2.5 = 0.25.
     */
    val ALOFT_BLEJZYK_FAUN: ModelThrows = (0.1 to 0.25)
    val ALOFT_BLEJZYK_FEN: ModelThrows = (0.2 to 0.5)
    val ALOFT_BLEJZYK_SPIN: ModelThrows = (0.3 to 0.75)
    val ALOFT_BLEJZYK_HARPIA: ModelThrows = (0.3 to 0.75)
    val ALOFT_BLEJZYK_VAMPIRE: ModelThrows = (0.2 to 0.5)
    val ALOFT_BLEJZYK_FIRST_POLYHEDRAL: ModelThrows = (0.5 to 1.25)
    val ALOFT_BLEJZYK_ELF: ModelThrows = (0.1 to 0.25)
    val ALOFT_BLEJZYK_SERAFIN: ModelThrows = (0.15 to 0.375)
    val ALOFT_BOW_NOBO: ModelThrows = (0.05 to 0.125)
    /**
     * This is the smallest pair in the table and still keeps the 2.5 ratio: 0.02 × 2.5 = 0.05.
     */
    val ALOFT_BOW_REPUS: ModelThrows = (0.02 to 0.05)
    val ALOFT_BOW_BOW_110: ModelThrows = (0.15 to 0.375)
    /**
     * This row breaks the usual ratio, since 0.15 × 1.25 = 0.1875. No single shared factor turns
     * every first value into its second.
     */
    val ALOFT_CLM_PRIME_Q: ModelThrows = (0.15 to 0.1875)
    val ALOFT_CLM_TROTTER: ModelThrows = (0.05 to 0.125)
    /**
     * This row is also off the 2.5 ratio: 0.375 / 0.2 = 1.875.
     */
    val ALOFT_MAWI_STINGRAY: ModelThrows = (0.2 to 0.375)
    val ALOFT_MST_MAGIC_3: ModelThrows = (0.1 to 0.25)
    /**
     * Both values are equal here, so first and second each give 0.2.
     */
    val ALOFT_PCM_PINO_3: ModelThrows = (0.2 to 0.2)
    val ALOFT_PCM_PINO_SLOPE: ModelThrows = (0.3 to 0.75)
    val ALOFT_PCM_ERWIN: ModelThrows = (0.3 to 0.75)
    val ALOFT_CAUSEMANN_SLINGSHOT: ModelThrows = (0.1 to 0.25)
    val ALOFT_CAUSEMANN_FOX: ModelThrows = (0.5 to 1.25)
    val ALOFT_CAUSEMANN_LE_FISH: ModelThrows = (0.2 to 0.5)
    val ALOFT_ABMODELS_IMPULSE: ModelThrows = (0.2 to 0.5)
    val ALOFT_ABMODELS_HAWKIE: ModelThrows = (0.1 to 0.25)
    val ALOFT_ALIENTECH_MICRO_SINBAD: ModelThrows = (0.4 to 1.0)
    val ALOFT_ALIENTECH_MICRO_SAGITTA: ModelThrows = (0.3 to 0.75)
    val ALOFT_ALIENTECH_MICRO_AQUILA: ModelThrows = (0.1 to 0.25)
    val ALOFT_ALIENTECH_MICRO_GENTLE_LADY: ModelThrows = (0.1 to 0.25)
    /**
     * This row and the next hold equal pairs. Pair equality is structural, so == between them is
     * true even though each to creates its own Pair. Their ratio is 0.090 / 0.075 = 1.2.
     */
    val ALOFT_FANCYFOAM_SST_48: ModelThrows = (0.075 to 0.090)
    val ALOFT_FANCYFOAM_F_SST_48: ModelThrows = (0.075 to 0.090)
    /**
     * The ratio here is 0.165 / 0.12 = 1.375, unlike the two rows above.
     */
    val ALOFT_FANCYFOAM_MEGA_SST_48: ModelThrows = (0.12 to 0.165)

    /**
     * Blank lines group rows only visually. The object has no nested structure, so every name is
     * reached directly as ModelTable.NAME.
     */
    val ALOFT_ALOFT_GENTLE_LADY_EVO: ModelThrows = (0.05 to 0.125)
    val ALOFT_ALOFT_RIDGE_RUNT_EVO: ModelThrows = (0.10 to 0.25)
    val ALOFT_ALOFT_SLINGER_78: ModelThrows = (0.2 to 0.5)
    val ALOFT_ALOFT_SLINGER_125: ModelThrows = (0.3 to 0.75)
    val ALOFT_ALOFT_MINI_WANDERER: ModelThrows = (0.3 to 0.75)
    val ALOFT_PLANEPRINT_SEAGULL: ModelThrows = (0.5 to 1.25)
    val ALOFT_ALOFT_CARBON_FALCON: ModelThrows = (0.2 to 0.5)
    val ALOFT_ALOFT_A800: ModelThrows = (0.3 to 0.75)
    val ALOFT_ALOFT_SLOPE_MONKEY: ModelThrows = (0.3 to 0.75)
    val ALOFT_DYNAMIC_80: ModelThrows = (0.1 to 0.25)
    /**
     * The ratio holds here too: 0.25 × 2.5 = 0.625.
     */
    val ALOFT_DYNAMIC_130: ModelThrows = (0.25 to 0.625)
    val ALOFT_DYNAMIC_60: ModelThrows = (0.06 to 0.15)
    val ALOFT_MANOR_F_40: ModelThrows = (0.1 to 0.25)

    /**
     * Every row from here to the end keeps the 2.5 ratio, using only the pairs (0.1, 0.25) and
     * (0.2, 0.5).
     */
    val ESPRIT_TOPMODEL_ALBATROS_2_4S_E: ModelThrows = (0.1 to 0.25)
    val ESPRIT_TOPMODEL_ALBATROS_2_75S_E: ModelThrows = (0.1 to 0.25)
    val ESPRIT_TOPMODEL_ALBATROS_3S_E: ModelThrows = (0.1 to 0.25)
    val ESPRIT_TOPMODEL_ALBATROS_CLASSIC_3S_E: ModelThrows = (0.1 to 0.25)
    val ESPRIT_TOPMODEL_ALBATROS_CLASSIC_SPORT_3S_E: ModelThrows = (0.1 to 0.25)
    val ESPRIT_TOPMODEL_AVIA_2_5E: ModelThrows = (0.1 to 0.25)
    val ESPRIT_TOPMODEL_CHALLENGER_SPORT_2E: ModelThrows = (0.2 to 0.5)
    val ESPRIT_TOPMODEL_ELEMENT_3_5E: ModelThrows = (0.1 to 0.25)
    val ESPRIT_TOPMODEL_ELITE_3_1E: ModelThrows = (0.1 to 0.25)
    val ESPRIT_TOPMODEL_ELITE_V_3_1E: ModelThrows = (0.1 to 0.25)
    val ESPRIT_TOPMODEL_FASCINATION_3_6E: ModelThrows = (0.1 to 0.25)
    val ESPRIT_TOPMODEL_FLIP_3D: ModelThrows = (0.1 to 0.25)
    val ESPRIT_TOPMODEL_GRACIA_3_1E: ModelThrows = (0.2 to 0.5)
    val ESPRIT_TOPMODEL_GRACIA_MAXI_3_5E: ModelThrows = (0.1 to 0.25)
    val ESPRIT_TOPMODEL_GRAFAS_3_1E: ModelThrows = (0.2 to 0.5)
    val ESPRIT_TOPMODEL_GRAFAS_MAXI_3_5E: ModelThrows = (0.1 to 0.25)

}
