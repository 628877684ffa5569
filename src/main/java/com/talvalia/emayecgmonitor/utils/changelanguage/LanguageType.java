/*
 * Defines two independent sets of integer language codes: the LANGUAGE_ values run from 0 to 6
 * with LANGUAGE_FOLLOW_SYSTEM at 0, while the DEV_LANGUAGE_ values use a separate, non-sequential
 * numbering.
 */
package com.talvalia.emayecgmonitor.utils.changelanguage;

public class LanguageType {
    public static final int LANGUAGE_FOLLOW_SYSTEM = 0;
    public static final int LANGUAGE_CHINESE_SIMPLIFIED = 1;
    public static final int LANGUAGE_EN = 2;
    public static final int LANGUAGE_GARMEN = 3;
    public static final int LANGUAGE_ITALY = 4 ;
    public static final int LANGUAGE_FRANCH = 5;
    public static final int LANGUAGE_SPAIN = 6;

    /**
     * The same language gets different numbers in the two sets (LANGUAGE_EN is 2, DEV_LANGUAGE_EN
     * is 1), so a value must be mapped between them, never copied.
     */
    public static final int DEV_LANGUAGE_CHINESE_SIMPLIFIED = 0;
    public static final int DEV_LANGUAGE_EN = 1;
    public static final int DEV_LANGUAGE_GARMEN = 13;
    public static final int DEV_LANGUAGE_SPAIN = 9;
    public static final int DEV_LANGUAGE_ITALY = 2;
    public static final int DEV_LANGUAGE_FRANCH = 4;
}
