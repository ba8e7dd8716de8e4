package be.beltavia.kitchenflow.desktop

import java.time.Instant

/**
 * La frise disposée en pixels.
 */
data class DispositionGantt(
    val debut: Instant,
    val fin: Instant,
    val geometrie: GeometrieGantt,
    val blocs: List<BlocPlat>,
    val liens: List<LienGantt>,
    val graduations: List<GraduationGantt>,
    val hauteurTotale: Double,
) {
    /** L'abscisse où l'instant donné tombe sur la frise. */
    fun abscisse(instant: Instant): Double = abscisseDe(debut, fin, geometrie, instant)

    /**
     * Both ends count as inside: an instant equal to debut or fin returns true.
     */
    fun contient(instant: Instant): Boolean = !instant.isBefore(debut) && !instant.isAfter(fin)

    /**
     * Ce par quoi deux frises se comparent : positions et états des barres,
     * liens et libellés des graduations.
     */
    val empreinte: List<Any?>
        get() =
            buildList {
                // The list is compared element by element, so the same bars in another order give
                // a different fingerprint.
                blocs.forEach { bloc ->
                    add(bloc.platId)
                    add(bloc.y)
                    bloc.barres.forEach { barre ->
                        add(barre.x)
                        add(barre.y)
                        add(barre.largeur)
                        add(barre.instance.tache)
                        add(barre.instance.terminee)
                        add(barre.instance.alarmeDebut)
                        add(barre.instance.alarmeFin)
                        add(barre.instance.heureDebutReelle)
                        add(barre.instance.finEffective)
                    }
                }
                liens.forEach { lien ->
                    add(lien.genre)
                    add(lien.points)
                }
                // Graduations enter only by label, so moved ticks with unchanged labels leave the
                // fingerprint equal.
                graduations.forEach { add(it.libelle) }
            }
}
