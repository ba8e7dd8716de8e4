package be.beltavia.kitchenflow.desktop

import java.time.Instant

/**
 * Le bloc d'un plat : où il se dessine et quelles barres y ont leur place.
 */
data class BlocPlat(
    val platId: String,
    val platNom: String,
    val y: Double,
    val barres: List<BarreGantt>,
) {
    /** La fin du plat : la plus tardive des fins effectives de ses barres. */
    val fin: Instant
        get() = barres.maxOf { it.instance.finEffective }
}
