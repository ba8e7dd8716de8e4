/*
 * Holds the web addresses that UI code in this package shows or opens, as compile-time string
 * constants.
 */
package be.beltavia.kitchenflow.desktop.ui

internal const val ADRESSE_SITE = "https://www.ateliernord.example/kitchenflow"
internal const val ADRESSE_SOUTIEN = "https://www.ateliernord.example/soutenir.html"
internal const val ADRESSE_GUIDE = "https://www.ateliernord.example/kitchenflow/guide.html"
internal const val ADRESSE_CONFIDENTIALITE = "https://www.ateliernord.example/kitchenflow/confidentialite.html"
