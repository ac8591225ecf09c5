/*
 * API stand-in, the bus, hospital, park and parking modes.
 */
package com.talvivia.stub;

final class ModesApi {
    private ModesApi() {}

    static void register(ApiStub s) {
    }
}
