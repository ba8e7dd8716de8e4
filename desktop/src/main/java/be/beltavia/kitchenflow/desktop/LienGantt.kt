package be.beltavia.kitchenflow.desktop

/**
 * Un lien de la couche Gantt, projeté en coordonnées du diagramme.
 *
 * @property genre le type du lien.
 * @property deId l'identifiant de l'extrémité de départ.
 * @property versId l'identifiant de l'extrémité d'arrivée.
 * @property points le tracé du lien.
 */
data class LienGantt(
    val genre: GenreLien,
    val deId: String,
    val versId: String,
    val points: List<PointGantt>,
)
