package com.ixtatia.smaragd.core.discovery.marathon.utils;

/**
 * Marathon app ids are absolute paths ("/shop/cart"); service ids are the same path without the
 * leading slash and with '.' for '/' ("shop.cart").
 */
public final class ServiceIdConverter {

    private ServiceIdConverter() {
    }

    public static String convertToMarathonId(String serviceId) {
        return "/" + serviceId.replace('.', '/');
    }

    public static String convertToServiceId(String marathonAppId) {
        String path = marathonAppId.startsWith("/") ? marathonAppId.substring(1) : marathonAppId;
        return path.replace('/', '.');
    }
}
