/*
 * Defines six fixed constants, five named ones plus OTHER.
 */
package com.talredor.android

enum class Oem { SAMSUNG, XIAOMI, OPPO, VIVO, HUAWEI, OTHER }
