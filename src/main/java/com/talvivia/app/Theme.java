/*
 * Defines the app's fixed catalogue of colour and shape themes and tracks which one is active.
 * Each Theme is an immutable bundle of colours, corner radii in dp and layout flags, and the
 * constructor forces every colour to be opaque. ALL holds every instance, and byKey resolves a
 * stored key against that array. The active theme lives in the static sCurrent: init fills it from
 * Prefs using the dark-mode setting and the saved theme key, while apply and applyDarkMode write
 * Prefs, update sCurrent and then call Ui.refreshTheme.
 */
package com.talvivia.app;

/**
 * Instances are only created by the private constructor inside ALL, so the set of themes is
 * closed. Every field is final, and any colour read from a Theme already carries full alpha.
 */
public final class Theme {
    /**
     * Identifier stored through Prefs and matched exactly, case-sensitively, by byKey and
     * isReligious. Keys in ALL must stay unique, because byKey returns the first match.
     */
    public final String key;
    public final String nameBn;
    public final String nameEn;
    /**
     * Marks palettes with dark backgrounds; init's dark-mode switch never reads this flag and only
     * checks design and the stored mode.
     */
    public final boolean dark;

    /**
     * Colour fields hold 0xAARRGGBB ints. The table passes 0xRRGGBB and the constructor ORs in
     * 0xFF000000, so 0x0F6BDE is stored as 0xFF0F6BDE.
     */
    public final int primary, header, accent, tint;
    /**
     * When a theme has no gradient, bgTop and bgBottom are set equal to bg, so callers can always
     * draw the two ends without checking hasGradient first.
     */
    public final int bgTop, bgBottom, bg, card;
    public final int ink, muted, danger;
    public final int onPrimary, onAccent, headerInk;
    public final int line;

    /**
     * The radii are kept in dp, not pixels, and this class performs no conversion.
     */
    public final int cardRadiusDp;
    public final int btnRadiusDp;
    public final int tileRadiusDp;
    public final boolean tileSolid;
    /** True when bgTop/bgBottom form a gradient instead of the flat bg. */
    public final boolean hasGradient;
    public final boolean headerPill;
    /** Minimum button height in dp. */
    public final int btnMinHeightDp;
    /**
     * Design themes are the second block of ALL, and init applies them even when dark mode is on.
     */
    public final boolean design;

    /**
     * Fallback used by byKey for unknown or null keys; it must match a key in ALL, otherwise byKey
     * drops to ALL[0].
     */
    public final static String DEFAULT_KEY = "emerald";

    /**
     * Arguments follow the constructor order, which differs from the field order: after tint come
     * bg, bgTop, bgBottom and card. For example, midnight passes bg 0x1B0F2E, bgTop 0x1B0F2E and
     * bgBottom 0x12081F, so it gets a gradient, while nexblue passes 0, 0 and gets a flat
     * 0xF4F7FB. Array position also matters, because ALL[0] is the last-resort result of both
     * current() and byKey.
     */
    public static final Theme[] ALL = new Theme[] {
        new Theme("nexblue", "TalviVia নীল", "TalviVia Blue", false,
            0x0F6BDE, 0x0E2A52, 0x2E86E8, 0xE7F1FD, 0xF4F7FB,
            0, 0, 0xFFFFFF, 0x1C2733, 0x66788A, 0xC62828,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xD9E4F0, 12, 10, 12, false, false, 48, false),

        new Theme("night", "নাইট মোড", "Night Mode", true,
            0x3B8BFF, 0x0B0E13, 0x6FA8FF, 0x232D3B, 0x12161C,
            0, 0, 0x1D242E, 0xE8EEF5, 0x9AA8B8, 0xFF6B60,
            0xFFFFFF, 0x0B1526, 0xE8EEF5, 0x39434F, 12, 10, 12, false, false, 48, false),

        new Theme("midnight", "মিডনাইট বেগুনি", "Midnight Violet", true,
            0x8B5CF6, 0x1E1033, 0xA78BFA, 0x2D2145, 0x1B0F2E,
            0x1B0F2E, 0x12081F, 0x271A40, 0xF0EAFB, 0xB3A6D1, 0xFF6B81,
            0xFFFFFF, 0x1E1033, 0xF0EAFB, 0x453364, 12, 10, 12, false, false, 48, false),

        new Theme("emerald", "পান্না সবুজ", "Emerald Green", false,
            0x0E9F6E, 0x06402C, 0x22B573, 0xDFF5EA, 0xF2FAF5,
            0, 0, 0xFFFFFF, 0x17352A, 0x5F7A6E, 0xC62828,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xCFE8DA, 12, 10, 12, false, false, 48, false),

        new Theme("ocean", "সমুদ্র টিল", "Ocean Teal", false,
            0x0E7C86, 0x083F4D, 0x14A0AE, 0xDFF4F5, 0xF0F8F8,
            0, 0, 0xFFFFFF, 0x17333A, 0x5E7A80, 0xC62828,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xCDE6E8, 12, 10, 12, false, false, 48, false),

        new Theme("sunset", "সূর্যাস্ত কমলা", "Sunset Orange", false,
            0xE86A17, 0x7C2D12, 0xF59E0B, 0xFDEBD7, 0xFFF8F0,
            0xFFF8F0, 0xFFEDD9, 0xFFFFFF, 0x3A2415, 0x8A6A54, 0xB3261E,
            0xFFFFFF, 0x3A1E00, 0xFFFFFF, 0xF3DCC4, 12, 10, 12, false, false, 48, false),

        new Theme("rose", "গোলাপি", "Rose Pink", false,
            0xDB2777, 0x831843, 0xF472B6, 0xFDE7F1, 0xFDF2F7,
            0, 0, 0xFFFFFF, 0x3D1E2C, 0x8A6577, 0xB91C1C,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xF3D3E0, 12, 10, 12, false, false, 48, false),

        new Theme("crimson", "লাল", "Crimson Red", false,
            0xC62828, 0x7F1D1D, 0xE53935, 0xFBE3E3, 0xFBF3F3,
            0, 0, 0xFFFFFF, 0x331D1D, 0x876B6B, 0x8E1414,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xEFD5D5, 12, 10, 12, false, false, 48, false),

        new Theme("royal", "\u09b0\u09be\u099c\u0995\u09c0\u09af\u09bc \u09ac\u09c7\u0997\u09c1\u09a8\u09bf", "Royal Purple", false,
            0x6D28D9, 0x2E1065, 0x8B5CF6, 0xEFE7FD, 0xF7F3FD,
            0, 0, 0xFFFFFF, 0x2A2140, 0x6F6390, 0xC62828,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xDED2F5, 12, 10, 12, false, false, 48, false),

        new Theme("amber", "সোনালি", "Amber Gold", false,
            0xD97706, 0x7A4A00, 0xF59E0B, 0xFBEDCB, 0xFDF8EA,
            0, 0, 0xFFFFFF, 0x3A2E12, 0x857347, 0xB3261E,
            0x2E1F00, 0x2E1F00, 0xFFFFFF,
            0xEDDFBB, 12, 10, 12, false, false, 48, false),

        new Theme("cocoa", "কোকো বাদামি", "Cocoa Brown", false,
            0x7C4A2D, 0x3E2723, 0xA9744F, 0xF0E2D6, 0xFAF4EE,
            0, 0, 0xFFFFFF, 0x33241B, 0x7D6759, 0xB3261E,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xE4D5C8, 12, 10, 12, false, false, 48, false),

        new Theme("slate", "স্লেট ধূসর", "Slate Grey", false,
            0x475569, 0x1E293B, 0x64748B, 0xE2E8F0, 0xF6F7F9,
            0, 0, 0xFFFFFF, 0x1E293B, 0x64748B, 0xC62828,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xD8DEE6, 12, 10, 12, false, false, 48, false),

        new Theme("sky", "আকাশি", "Sky Blue", false,
            0x0284C7, 0x075985, 0x38BDF8, 0xE0F2FE, 0xEFF8FF,
            0xEFF8FF, 0xDBEEFC, 0xFFFFFF, 0x17394D, 0x5B7C90, 0xC62828,
            0xFFFFFF, 0x06283D, 0xFFFFFF,
            0xCFE6F3, 12, 10, 12, false, false, 48, false),

        new Theme("mint", "মিন্ট", "Mint Fresh", false,
            0x0FA38A, 0x065F52, 0x2DD4BF, 0xD9F6EE, 0xF0FBF7,
            0, 0, 0xFFFFFF, 0x173A32, 0x5F7E74, 0xC62828,
            0xFFFFFF, 0x053A32, 0xFFFFFF,
            0xCDEAE0, 12, 10, 12, false, false, 48, false),

        new Theme("lavender", "ল্যাভেন্ডার", "Lavender", false,
            0x7763D8, 0x37306B, 0x9F8FF0, 0xEAE6FB, 0xF6F4FD,
            0, 0, 0xFFFFFF, 0x2E2A4A, 0x6F6A94, 0xC62828,
            0xFFFFFF, 0x241D4D, 0xFFFFFF,
            0xDCD6F2, 12, 10, 12, false, false, 48, false),

        new Theme("coral", "প্রবাল", "Coral Peach", false,
            0xE4572E, 0x7A2A18, 0xFF7E67, 0xFDE8E0, 0xFFF5F0,
            0, 0, 0xFFFFFF, 0x3A231C, 0x8A6459, 0xA31621,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xF2D8CF, 12, 10, 12, false, false, 48, false),

        new Theme("forest", "বন সবুজ", "Forest Green", true,
            0x2FA36B, 0x071F14, 0x66D69A, 0x143526, 0x0C241A,
            0x0C241A, 0x071610, 0x143024, 0xE6F4EC, 0x9DBFA9, 0xFF7A6B,
            0x06301E, 0x052E1B, 0xE6F4EC,
            0x2A4A39, 12, 10, 12, false, false, 48, false),

        new Theme("navygold", "নেভি-সোনালি", "Navy & Gold", true,
            0xC9962E, 0x0A1830, 0xE9C766, 0x26324D, 0x0B1B33,
            0x0B1B33, 0x060D1A, 0x13233D, 0xF2EAD6, 0xA8B0C4, 0xFF6B60,
            0x1A1405, 0x1A1405, 0xE9C766,
            0x31456B, 12, 10, 12, false, false, 48, false),

        new Theme("sakura", "সাকুরা", "Sakura Pink", false,
            0xD1608A, 0x7C2D4E, 0xF09AB5, 0xFCE8EF, 0xFFF5F8,
            0, 0, 0xFFFFFF, 0x40222E, 0x8F6577, 0xB3261E,
            0xFFFFFF, 0x4A1226, 0xFFFFFF,
            0xF3D6DF, 12, 10, 12, false, false, 48, false),

        new Theme("mono", "সাদা-কালো", "Monochrome", false,
            0x111111, 0x000000, 0x555555, 0xECECEC, 0xF7F7F7,
            0, 0, 0xFFFFFF, 0x111111, 0x666666, 0xC62828,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xDDDDDD, 12, 10, 12, false, false, 48, false),

        /* Design themes (design = true). */

        new Theme("emerald_fresh", "Emerald Fresh • সবুজ", "Emerald Fresh", false,
            0x059669, 0x064E3B, 0x10B981, 0xE2F5EA, 0xF2FBF6,
            0, 0, 0xFFFFFF, 0x12211A, 0x6B7D72, 0xDC2626,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xE0EFE6, 14, 14, 14, true, false, 48, true),

        new Theme("midnight_pro", "Midnight Pro • ডার্ক", "Midnight Pro", true,
            0xF59E0B, 0x0F172A, 0x38BDF8, 0x273549, 0x0F172A,
            0x16203A, 0x0A0F1E, 0x1E293B, 0xF1F5F9, 0x94A3B8, 0xF87171,
            0x1A1405, 0x0B1526, 0xF1F5F9,
            0x334155, 16, 16, 16, false, false, 48, true),

        new Theme("ocean_corp", "Ocean Corporate • নীল", "Ocean Corporate", false,
            0x0369A1, 0x0C4A6E, 0x0284C7, 0xE0F2FE, 0xEFF6FF,
            0, 0, 0xFFFFFF, 0x0F2233, 0x647D90, 0xDC2626,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xDBEAFE, 12, 10, 12, true, false, 48, true),

        new Theme("warm_bazar", "Warm Bazar • উষ্ণ", "Warm Bazar", false,
            0xEA580C, 0x7C2D12, 0xF59E0B, 0xFFEDD5, 0xFFF8F0,
            0, 0, 0xFFFFFF, 0x2B1A10, 0x8A6F5C, 0xDC2626,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xFDE8D7, 18, 18, 18, true, true, 52, true),

        new Theme("snow_minimal", "Snow Minimal • সাদা", "Snow Minimal", false,
            0x0F766E, 0x134E4A, 0x14B8A6, 0xE6F4F2, 0xFFFFFF,
            0, 0, 0xFFFFFF, 0x1F2937, 0x6B7280, 0xDC2626,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xE5E7EB, 12, 12, 12, false, false, 48, true),

        new Theme("royal_indigo", "Royal Indigo • বেগুনি", "Royal Indigo", false,
            0x4338CA, 0x2E1065, 0x6366F1, 0xEDE9FE, 0xF5F3FF,
            0, 0, 0xFFFFFF, 0x1E1B4B, 0x64748B, 0xDC2626,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xE0E7FF, 16, 16, 16, false, false, 48, true),

        new Theme("charcoal_dark", "Charcoal Dark • ডার্ক", "Charcoal Dark", true,
            0x22C55E, 0x111111, 0x4ADE80, 0x1F2937, 0x121212,
            0, 0, 0x232323, 0xF3F4F6, 0x9CA3AF, 0xF87171,
            0x052E12, 0x052E12, 0xF3F4F6,
            0x374151, 16, 16, 16, false, false, 48, true),

        new Theme("terracotta", "Terracotta Sand • মাটি", "Terracotta Sand", false,
            0xC2410C, 0x9A3412, 0xEA580C, 0xFFEDD5, 0xFDF3E3,
            0, 0, 0xFFFBEB, 0x3B2314, 0x8A6F5C, 0xB91C1C,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xF0DCC0, 16, 16, 16, true, false, 48, true),

        new Theme("sky_blue", "Sky Blue • আকাশি", "Sky Blue", false,
            0x0284C7, 0x075985, 0x38BDF8, 0xE0F2FE, 0xEAF6FF,
            0, 0, 0xFFFFFF, 0x0C2D48, 0x5B7C90, 0xDC2626,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xCFE6F3, 16, 16, 16, false, false, 48, true),

        new Theme("luxury_gold", "Luxury Gold • সোনালি", "Luxury Gold", true,
            0xD4AF37, 0x0A0A0A, 0xE9C766, 0x2A2416, 0x121212,
            0, 0, 0x1E1E1E, 0xF5EFE0, 0xB8AFA0, 0xF87171,
            0x1A1405, 0x1A1405, 0xE9C766,
            0x4D4426, 16, 16, 16, false, false, 48, true),

        new Theme("lavender_soft", "Lavender Soft • ল্যাভেন্ডার", "Lavender Soft", false,
            0x7C3AED, 0x5B21B6, 0x8B5CF6, 0xEDE9FE, 0xF3EFFF,
            0, 0, 0xFFFFFF, 0x2E1065, 0x6B6390, 0xDC2626,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xE0D9F5, 18, 18, 18, false, false, 48, true),

        new Theme("slate_steel", "Slate Steel • ইস্পাত", "Slate Steel", false,
            0x475569, 0x334155, 0x64748B, 0xE2E8F0, 0xF1F5F9,
            0, 0, 0xFFFFFF, 0x1E293B, 0x64748B, 0xDC2626,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xD8DEE6, 14, 14, 14, false, false, 48, true),

        new Theme("islamic", "Islamic • ইসলামিক", "Islamic", false,
            0x0B5D2E, 0x064E2B, 0xC9A227, 0xE9F5EC, 0xFDF8EE,
            0, 0, 0xFFFFFF, 0x123524, 0x5F7A6A, 0xB91C1C,
            0xF5D67B, 0xF5D67B, 0xF5D67B,
            0xD9C98A, 14, 14, 14, false, false, 48, true),

        new Theme("hindu", "Hindu • হিন্দু", "Hindu", false,
            0xEA580C, 0x7F1D1D, 0xF59E0B, 0xFFEDD5, 0xFFF7E6,
            0, 0, 0xFFFDF5, 0x3D0C0C, 0x8A6F5C, 0xB91C1C,
            0xFFFFFF, 0xFFFFFF, 0xFDE68A,
            0xEAD9A8, 16, 16, 16, false, false, 48, true),

        new Theme("christian", "Christian • খ্রিস্টান", "Christian", false,
            0x1E1B4B, 0x191744, 0xC9A227, 0xE7E7F5, 0xF7F6F0,
            0, 0, 0xFFFFFF, 0x1E1B4B, 0x64748B, 0xB91C1C,
            0xE9C766, 0xE9C766, 0xE9C766,
            0xD9C98A, 14, 14, 14, false, false, 48, true),

        new Theme("buddhist", "Buddhist • বৌদ্ধ", "Buddhist", false,
            0x7F1D1D, 0x7F1D1D, 0xD4A017, 0xFDEBD7, 0xFDF6E3,
            0, 0, 0xFFFDF5, 0x3D0C0C, 0x8A6F5C, 0xB91C1C,
            0xFDE68A, 0xFDE68A, 0xFDE68A,
            0xEAD9A8, 18, 18, 18, false, false, 48, true)
    };

    /**
     * Stores everything as given except colours, which pass through opaque. The gradient decision
     * must use the raw bgTop, because opaque(0) becomes 0xFF000000, which is opaque black and
     * would look like a real colour.
     */
    private Theme(String key, String nameBn, String nameEn, boolean dark,
                  int primary, int header, int accent, int tint,
                  int bg, int bgTop, int bgBottom, int card,
                  int ink, int muted, int danger,
                  int onPrimary, int onAccent, int headerInk,
                  int line,
                  int cardRadiusDp, int btnRadiusDp,
                  int tileRadiusDp, boolean tileSolid, boolean headerPill,
                  int btnMinHeightDp, boolean design) {
        this.key = key; this.nameBn = nameBn; this.nameEn = nameEn; this.dark = dark;
        this.primary = opaque(primary);
        this.header = opaque(header); this.accent = opaque(accent); this.tint = opaque(tint);
        // A zero bgTop means no gradient: both gradient ends fall back to bg.
        this.hasGradient = bgTop != 0;
        // Example: nexblue passes bgTop 0, so hasGradient is false and bgTop, bgBottom and bg all
        // become 0xFFF4F7FB.
        this.bgTop = opaque(hasGradient ? bgTop : bg); this.bgBottom = opaque(hasGradient ? bgBottom : bg); this.bg = opaque(bg);
        this.card = opaque(card);
        this.ink = opaque(ink); this.muted = opaque(muted); this.danger = opaque(danger);
        this.onPrimary = opaque(onPrimary); this.onAccent = opaque(onAccent); this.headerInk = opaque(headerInk);
        this.line = opaque(line);
        this.cardRadiusDp = cardRadiusDp; this.btnRadiusDp = btnRadiusDp;
        this.tileRadiusDp = tileRadiusDp; this.tileSolid = tileSolid;
        this.headerPill = headerPill; this.btnMinHeightDp = btnMinHeightDp;
        this.design = design;
    }

    public boolean isDesign() { return design; }
    /**
     * Membership is decided by key only, so renaming one of these four keys drops it from this
     * check with no error.
     */
    public boolean isReligious() { return "islamic".equals(key) || "hindu".equals(key) || "christian".equals(key) || "buddhist".equals(key); }

    /**
     * Lookup is a linear scan over ALL, and a null key skips straight to the default. For example,
     * byKey("unknown") finds nothing and returns the emerald entry; ALL[0] is reached only if
     * DEFAULT_KEY is missing from ALL.
     */
    public static Theme byKey(String key) {
        if (key != null) for (Theme t : ALL) if (t.key.equals(key)) return t;
        for (Theme t : ALL) if (t.key.equals(DEFAULT_KEY)) return t;
        return ALL[0];
    }
    /**
     * Process-wide active theme; it stays null until init or apply assigns it.
     */
    private static Theme sCurrent;
    /**
     * Before any assignment this returns ALL[0], the nexblue entry, which differs from the emerald
     * default that byKey falls back to.
     */
    public static Theme current() { return sCurrent != null ? sCurrent : ALL[0]; }

    /**
     * The order of checks matters. A saved design theme wins outright; next, the dark-mode setting
     * ("on", or "system" with the device in night mode) forces the night theme; only otherwise is
     * the saved key used. For example, with mode "system", saved key "ocean" and the device in
     * night mode the result is night, while a saved "midnight_pro" would be kept regardless.
     */
    public static synchronized Theme init(android.content.Context ctx) {
        String mode = Prefs.getDarkMode(ctx);
        Theme saved = byKey(Prefs.getThemeKey(ctx));

        // This check must run before the mode test, because design themes are meant to ignore the
        // dark-mode preference.
        if (saved.isDesign()) {
            sCurrent = saved;
            return sCurrent;
        }

        // equals is called on the literal, so a null mode or any other value such as "off" fails
        // both tests and falls through to the saved theme.
        if ("on".equals(mode) || ("system".equals(mode) && isSystemDark(ctx))) {
            sCurrent = byKey("night");
            return sCurrent;
        }

        // Reads the stored key again and resolves it through byKey, falling back to emerald when
        // the key is unknown.
        sCurrent = byKey(Prefs.getThemeKey(ctx));
        return sCurrent;
    }

    public static boolean isSystemDark(android.content.Context ctx) {
        if (ctx == null) return false;
        // uiMode packs several flags into one int. Masking with UI_MODE_NIGHT_MASK isolates the
        // night bits, so only UI_MODE_NIGHT_YES counts as dark, and UNDEFINED or NO return false.
        int nightModeFlags = ctx.getResources().getConfiguration().uiMode &
            android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Runs init on every call, so the result always reflects the current Prefs and the system
     * night mode, at the cost of reading the preferences each time.
     */
    public static Theme current(android.content.Context ctx) {
        init(ctx);
        return current();
    }

    public static void apply(android.content.Context ctx, String key) {
        // Dark mode is turned off first so that a later init does not replace a chosen non-design
        // theme with night. Without this step, a user whose mode is "on" would pick a theme and
        // see night again after the next init.
        Prefs.setDarkMode(ctx, "off");
        Prefs.setThemeKey(ctx, key);
        // sCurrent is set directly rather than through init, so the theme takes effect at once; an
        // unknown key still resolves through byKey's fallback.
        sCurrent = byKey(key);
        // Called last so that the refresh sees the new sCurrent.
        Ui.refreshTheme();
    }

    /**
     * Stores the mode and then resolves the theme again through init. If a design theme is saved,
     * the mode is recorded but the active theme does not change.
     */
    public static void applyDarkMode(android.content.Context ctx, String mode) {
        Prefs.setDarkMode(ctx, mode);
        init(ctx);
        Ui.refreshTheme();
    }

    /**
     * Any alpha bits passed in are overwritten with 0xFF and the RGB bits are kept, so a table
     * value of 0 comes out as opaque black rather than transparent.
     */
    private static int opaque(int c) { return c | 0xFF000000; }
}
