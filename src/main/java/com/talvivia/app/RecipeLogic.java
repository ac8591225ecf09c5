/*
 * Checks a recipe draft line by line and returns the code for the first problem found, or OK.
 */
package com.talvivia.app;

/**
 * Pure recipe helpers: validation of a recipe draft.
 */
public final class RecipeLogic {
    private RecipeLogic() {}

    public static final int OK = 0;
    public static final int ERR_NO_INGREDIENT = 1;
    public static final int ERR_SELF = 2;
    public static final int ERR_QTY = 3;
    public static final int ERR_DUPLICATE = 4;

    /**
     * Validate a recipe draft: each line needs a positive ingredient id and a
     * positive qty, the product itself can't be its own ingredient, and no
     * ingredient may appear twice. A null list is accepted.
     */
    public static int validate(long productId, long[] ingredientIds, double[] qtys) {
        if (ingredientIds == null) return OK;
        int n = ingredientIds.length;
        for (int i = 0; i < n; i++) {
            long ing = ingredientIds[i];
            if (ing <= 0) return ERR_NO_INGREDIENT;
            // A productId of 0 or less skips the self check.
            if (productId > 0 && ing == productId) return ERR_SELF;
            // A missing or shorter qtys array gives 0 for that line, which yields ERR_QTY.
            double q = (qtys != null && i < qtys.length) ? qtys[i] : 0;
            // Written as a negation so that NaN is also rejected.
            if (!(q > 0)) return ERR_QTY;
            // Compares with earlier lines only, so the second occurrence reports the duplicate.
            for (int j = 0; j < i; j++) if (ingredientIds[j] == ing) return ERR_DUPLICATE;
        }
        return OK;
    }
}
