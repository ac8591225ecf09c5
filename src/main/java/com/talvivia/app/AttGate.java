/*
 * Pure rules that decide whether an attendance event may be sent, based on location permission,
 * location services and the age of the latest fix. decide runs preCheck and then isFreshFix, and
 * returns one of the constants. sends turns that result into a boolean, and messageKey maps a
 * block reason to a text key.
 */
package com.talvivia.app;

/**
 * بوّابة «الحضور يتطلّب الموقع»: وظائف نقيّة بلا Android (قابلة للاختبار) تقرّر السماح بإرسال
 * حدث الحضور حسب إذن الموقع وتشغيل خدماته وعمر أحدث إحداثيات.
 */
public final class AttGate {
    private AttGate() {}

    /** 0 = مسموح؛ غير ذلك = ممنوع (لا إرسال). */
    public static final int ALLOW = 0;
    public static final int BLOCK_NO_PERMISSION = 1;  // إذن الموقع غير ممنوح
    public static final int BLOCK_SERVICES_OFF = 2;   // خدمات الموقع مقفولة
    public static final int BLOCK_NO_FIX = 3;         // لا يوجد إحداثيات حديثة

    /** عمر الإحداثيات الأقصى = 2 دقيقة. */
    public static final long MAX_FIX_AGE_MS = 120_000L;

    /**
     * القرار النقي: الفحص المسبق (إذن + خدمات) ثم حداثة الإحداثيات بعمر {@code fixAgeMs}.
     */
    public static int decide(boolean permissionGranted, boolean servicesEnabled, long fixAgeMs) {
        // Permission is checked before services, and both before the fix; granted, enabled and an
        // age of 150_000 give BLOCK_NO_FIX.
        int pre = preCheck(permissionGranted, servicesEnabled);
        if (pre != ALLOW) return pre;
        if (!isFreshFix(fixAgeMs)) return BLOCK_NO_FIX;
        return ALLOW;
    }

    /** الفحص المسبق: الإذن أولاً ثم الخدمات. */
    public static int preCheck(boolean permissionGranted, boolean servicesEnabled) {
        if (!permissionGranted) return BLOCK_NO_PERMISSION;
        if (!servicesEnabled) return BLOCK_SERVICES_OFF;
        return ALLOW;
    }

    /** هل الإحداثيات بعمر ضمن الحدّ؟ (سالب = غير معروف ⇒ غير صالح). */
    public static boolean isFreshFix(long fixAgeMs) {
        // Both ends are inclusive: 0 and 120_000 pass, while 120_001 and any negative age fail.
        return fixAgeMs >= 0 && fixAgeMs <= MAX_FIX_AGE_MS;
    }

    /** true إن سُمح بالإرسال. */
    public static boolean sends(int decision) {
        return decision == ALLOW;
    }

    /** مفتاح الرسالة لكل سبب؛ نص فارغ عند السماح. */
    public static String messageKey(int decision, boolean english) {
        // english picks the first key of each pair; ALLOW and any unknown code give an empty
        // string.
        switch (decision) {
            case BLOCK_NO_PERMISSION:
                return english ? "att_loc_need_perm_out" : "att_loc_need_perm_in";
            case BLOCK_SERVICES_OFF:
                return english ? "att_loc_off_out" : "att_loc_off_in";
            case BLOCK_NO_FIX:
                return english ? "att_loc_nofix_out" : "att_loc_nofix_in";
            default:
                return "";
        }
    }
}
