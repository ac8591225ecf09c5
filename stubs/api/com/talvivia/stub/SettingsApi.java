/*
 * API stand-in, settings, notifications, approvals, alerts, today's collection, backup/restore, demo data and devices.
 */
package com.talvivia.stub;

final class SettingsApi {
    private SettingsApi() {}

    static void register(ApiStub s) {
    }
}
