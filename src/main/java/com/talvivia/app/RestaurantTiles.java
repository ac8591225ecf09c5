package com.talvivia.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Gestion des vignettes ajoutées dynamiquement à la grille d’accueil pour le module restaurant.
 */
public final class RestaurantTiles {

    private RestaurantTiles() {
    }

    public static final String KEY_QR_MENU = "qr_menu";
    public static final String KEY_RESERVATIONS = "reservations";
    public static final String KEY_FLOOR_MAP = "floor_map";
    /** Affiche les commandes */
    public static final String KEY_ORDERS = "orders";
    /** Écran cuisine / pass (KDS) */
    public static final String KEY_KITCHEN = "kitchen_display";
    /** Écran analytique cuisine (KPI) */
    public static final String KEY_KITCHEN_ANALYTICS = "kitchen_analytics";

    /**
     * Construit la liste des tuiles supplémentaires selon le type d’activité et la structure.
     *
     * @param restaurantEnabled   module restaurant actif
     * @param showTableServiceTiles affiche la tuile des réservations
     * @param hasStructure         structure de salle disponible (plan de salle et commandes)
     * @param keysAlreadyOnHome    clés de tuiles déjà affichées (éviter les doublons)
     */
    public static List<String> extraKeys(boolean restaurantEnabled,
                                         boolean showTableServiceTiles,
                                         boolean hasStructure,
                                         Set<String> keysAlreadyOnHome) {
        return extraKeys(restaurantEnabled, showTableServiceTiles, hasStructure, false, keysAlreadyOnHome);
    }

    public static List<String> extraKeys(boolean restaurantEnabled,
                                         boolean showTableServiceTiles,
                                         boolean hasStructure,
                                         boolean showKitchenTile,
                                         Set<String> keysAlreadyOnHome) {
        List<String> keys = new ArrayList<>();
        if (!restaurantEnabled) {
            return keys;
        }
        if (keysAlreadyOnHome == null || !keysAlreadyOnHome.contains(KEY_QR_MENU)) {
            keys.add(KEY_QR_MENU);
        }
        if (showTableServiceTiles && (keysAlreadyOnHome == null || !keysAlreadyOnHome.contains(KEY_RESERVATIONS))) {
            keys.add(KEY_RESERVATIONS);
        }
        if (hasStructure && (keysAlreadyOnHome == null || !keysAlreadyOnHome.contains(KEY_FLOOR_MAP))) {
            keys.add(KEY_FLOOR_MAP);
        }
        if (showKitchenTile && (keysAlreadyOnHome == null || !keysAlreadyOnHome.contains(KEY_KITCHEN))) {
            keys.add(KEY_KITCHEN);
        }
        if (hasStructure && (keysAlreadyOnHome == null || !keysAlreadyOnHome.contains(KEY_ORDERS))) {
            keys.add(KEY_ORDERS);
        }
        return keys;
    }

    public static List<String> extraKeys(boolean restaurantEnabled,
                                         boolean showTableServiceTiles,
                                         boolean hasStructure,
                                         boolean showKitchenTile,
                                         boolean showKitchenAnalyticsTile,
                                         Set<String> keysAlreadyOnHome) {
        List<String> keys = extraKeys(restaurantEnabled, showTableServiceTiles, hasStructure,
                showKitchenTile, keysAlreadyOnHome);
        if (restaurantEnabled && showKitchenAnalyticsTile && (keysAlreadyOnHome == null || !keysAlreadyOnHome.contains(KEY_KITCHEN_ANALYTICS))) {
            keys.add(KEY_KITCHEN_ANALYTICS);
        }
        return keys;
    }
}
