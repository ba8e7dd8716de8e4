package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import java.time.Instant

/**
 * Ligne de timeline du deroulement.
 *
 * Seuls l'instant `a` et le type sont obligatoires ; le menu, le plat,
 * l'identifiant de plat et le relevé sont optionnels selon le type de ligne.
 */
data class LigneDeroulement(
    val a               : Instant,
    val type            : TypeLigne,
    val menu            : Menu?    = null,
    val plat            : Plat?    = null,
    val platId          : String?  = null,
    // relevés :
    val releve          : Releve?  = null
)
