package be.beltavia.kitchenflow.desktop

import be.beltavia.kitchenflow.domain.InstanceEtape
import be.beltavia.kitchenflow.domain.ResultatPlanning
import be.beltavia.kitchenflow.persistance.Creneau
import be.beltavia.kitchenflow.persistance.Releve
import be.beltavia.kitchenflow.persistance.ReleveEtape
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Pas d'arrondi des bornes de l'axe, en minutes. */
private const val PAS_ARRONDI_MINUTES = 5L

/** Étendue minimale de l'axe quand la fin arrondie ne dépasse pas le début arrondi. */
private val ETENDUE_MINIMALE: Duration = Duration.ofMinutes(5)

/** Pas candidats des graduations, en minutes, du plus fin au plus grossier. */
private val PAS_GRADUATIONS = listOf(5L, 10L, 15L, 30L, 60L, 120L)

/** Nombre maximal de graduations sur l'axe. */
private const val MAX_GRADUATIONS = 12

/**
 * Bornes de l'axe : du début prévu le plus tôt, arrondi vers le bas, à la fin effective la plus
 * tardive, arrondie vers le haut. Un plan vide donne un axe nul à [Instant.EPOCH].
 */
fun bornesDeLAxe(plan: ResultatPlanning): Creneau {
    if (plan.instances.isEmpty()) return Creneau(Instant.EPOCH, Instant.EPOCH)
    val debut = arrondi(plan.instances.minOf { it.heureDebutPrevue }, inferieur = true)
    val finBrute = arrondi(plan.instances.maxOf { it.finEffective }, inferieur = false)
    // An instant on an exact multiple rounds to itself both ways, so fin can equal debut. The axis
    // then gets a positive width, keeping the divisions in abscisseDe meaningful.
    val fin = if (finBrute.isAfter(debut)) finBrute else debut.plus(ETENDUE_MINIMALE)
    return Creneau(debut, fin)
}

/**
 * Le repère du réel : du début réel jusqu'à la fin réelle (ou [maintenant] si l'étape est en cours),
 * ramené aux bornes de l'axe. Rien si l'étape n'a pas commencé ou si le créneau obtenu est vide.
 */
fun repereDuReel(instance: InstanceEtape, maintenant: Instant, axe: Creneau): Creneau? {
    val debutReel = instance.heureDebutReelle ?: return null
    val debut = maxOf(debutReel, axe.debut)
    // A step still running ends at maintenant, which is clipped to the axis end.
    val fin = minOf(instance.heureFinReelle ?: maintenant, axe.fin)
    // The result is null when the step started after the axis end, or when maintenant precedes its
    // start.
    return if (fin.isAfter(debut)) Creneau(debut, fin) else null
}

/**
 * Relevé du Gantt à partir du plan : bornes de l'axe, largeur de tracé et, par étape, le prévu et,
 * quand [enMarche], le repère du réel.
 */
fun releveDuGantt(
    plan: ResultatPlanning,
    maintenant: Instant,
    largeur: Double,
    enMarche: Boolean,
): Releve {
    val axe = bornesDeLAxe(plan)
    val etapes = plan.instances.map { instance ->
        val repere = if (enMarche) repereDuReel(instance, maintenant, axe) else null
        ReleveEtape(
            platId = instance.platId,
            etapeId = instance.etapeId,
            debutPrevu = instance.heureDebutPrevue,
            finPrevue = instance.heureDebutPrevue.plus(instance.duree),
            repereDebut = repere?.debut,
            repereFin = repere?.fin,
            etat = instance.etat.name,
            finEffective = instance.finEffective,
            tache = instance.tache,
        )
    }
    return Releve(
        a = maintenant,
        enMarche = enMarche,
        service = plan.heureCible,
        tFinEstimee = plan.tFinEstimee,
        axe = axe,
        largeur = largeur,
        etapes = etapes,
    )
}

fun dispositionGantt(
    plan: ResultatPlanning,
    geometrie: GeometrieGantt,
): DispositionGantt {
    if (plan.instances.isEmpty()) {
        return DispositionGantt(
            Instant.EPOCH,
            Instant.EPOCH,
            geometrie,
            emptyList(),
            emptyList(),
            emptyList(),
            geometrie.hauteurAxe,
        )
    }
    val axe = bornesDeLAxe(plan)
    val debut = axe.debut
    val fin = axe.fin

    // Ordonnée accumulée bloc par bloc ; sa valeur finale est la hauteur totale du tracé.
    var y = geometrie.hauteurAxe
    // groupBy keeps the order in which each platId first appears, so blocks follow the plan order.
    val blocs = plan.instances.groupBy { it.platId }.map { (platId, instances) ->
        val barres = instances.sortedBy { it.position }.mapIndexed { voie, instance ->
            BarreGantt(
                instance = instance,
                voie = voie,
                x = abscisseDe(debut, fin, geometrie, instance.heureDebutPrevue),
                y = y + geometrie.hauteurEntetePlat + voie * geometrie.hauteurLigne,
                largeur = largeurDe(debut, fin, geometrie, instance.duree),
            )
        }
        // A group from groupBy is never empty, so first() always has an element.
        val bloc = BlocPlat(platId, instances.first().platNom, y, barres)
        // Example: header 20, three steps of 24 and gap 10 move y by 102.
        y += geometrie.hauteurEntetePlat + instances.size * geometrie.hauteurLigne + geometrie.ecartPlats
        bloc
    }
    return DispositionGantt(
        debut = debut,
        fin = fin,
        geometrie = geometrie,
        blocs = blocs,
        liens = liensDe(blocs, debut, fin, geometrie),
        graduations = graduationsDe(debut, fin, geometrie),
        hauteurTotale = y,
    )
}

/**
 * Trace les trois genres de liens, sans repasser une précédence déjà dessinée :
 * 1. `CHAINE` : à l'intérieur d'un plat, d'une étape non parallèle à la suivante, par position ;
 * 2. `RENDEZ_VOUS` : de chaque étape de `attendFinDe` vers l'étape qui l'attend ;
 * 3. `CUISINIER` : de l'étape `apresTacheId` vers l'étape qui la suit.
 */
private fun liensDe(
    blocs: List<BlocPlat>,
    debut: Instant,
    fin: Instant,
    geometrie: GeometrieGantt,
): List<LienGantt> {
    // If etapeIds repeat, the last bar wins.
    val barres = blocs.flatMap { it.barres }.associateBy { it.instance.etapeId }
    val vus = mutableSetOf<Pair<String, String>>()
    val liens = mutableListOf<LienGantt>()

    // 1. Chaîne de précédence des étapes d'un même plat.
    blocs.forEach { bloc ->
        bloc.barres
            .map { it.instance }
            .filterNot { it.parallele }
            .sortedBy { it.position }
            .zipWithNext { de, vers ->
                ajouterLien(vus, barres, geometrie, liens, GenreLien.CHAINE, de.etapeId, vers.etapeId)
            }
    }
    // 2. Rendez-vous `attendFinDe`.
    blocs.forEach { bloc ->
        bloc.barres.forEach { barre ->
            barre.instance.attendFinDe.forEach { source ->
                ajouterLien(vus, barres, geometrie, liens, GenreLien.RENDEZ_VOUS, source, barre.instance.etapeId)
            }
        }
    }
    // 3. Relais du cuisinier `apresTacheId`.
    blocs.forEach { bloc ->
        bloc.barres.forEach { barre ->
            val tache = barre.instance
            tache.apresTacheId?.let { avant ->
                ajouterLien(vus, barres, geometrie, liens, GenreLien.CUISINIER, avant, tache.etapeId)
            }
        }
    }
    return liens
}

/**
 * Graduations de l'axe, de la première heure multiple du pas au-delà de [debut] jusqu'à [fin],
 * chacune libellée en heures et minutes.
 */
fun graduationsDe(debut: Instant, fin: Instant, geometrie: GeometrieGantt): List<GraduationGantt> {
    val etendue = Duration.between(debut, fin)
    val pas = pasDeGraduation(etendue)
    val premiere = arrondi(debut, inferieur = false, pas = pas)
    return buildList {
        var instant = premiere
        while (!instant.isAfter(fin)) {
            add(GraduationGantt(abscisseDe(debut, fin, geometrie, instant), instant.hhmm()))
            instant = instant.plus(Duration.ofMinutes(pas))
        }
    }
}

/**
 * Le premier pas de [PAS_GRADUATIONS] qui limite le nombre de graduations à [MAX_GRADUATIONS] ;
 * sinon le plus grossier.
 */
private fun pasDeGraduation(etendue: Duration): Long {
    // A zero or negative span counts as one minute, which always selects the finest step.
    val minutes = maxOf(etendue.toMinutes(), 1L)
    // The count includes both end marks. Example: 90 minutes gives 19 marks at 5, which is too
    // many, and 10 marks at 10, so 10 is chosen.
    return PAS_GRADUATIONS.firstOrNull { minutes / it + 1 <= MAX_GRADUATIONS }
        ?: PAS_GRADUATIONS.last()
}

/** Abscisse de [instant] sur l'axe [debut]..[fin], marge gauche comprise. */
fun abscisseDe(debut: Instant, fin: Instant, geometrie: GeometrieGantt, instant: Instant): Double =
    geometrie.margeGauche + Duration.between(debut, instant).toMillis().toDouble() /
        dureeMillis(debut, fin).toDouble() * geometrie.largeurTrace

/** Largeur de la barre d'une [duree], plancher [GeometrieGantt.largeurMinimale] inclus. */
private fun largeurDe(debut: Instant, fin: Instant, geometrie: GeometrieGantt, duree: Duration): Double =
    maxOf(geometrie.largeurMinimale, duree.toMillis().toDouble() / dureeMillis(debut, fin).toDouble() * geometrie.largeurTrace)

/** Durée de l'axe en millisecondes, plancher à 1 ms. */
private fun dureeMillis(debut: Instant, fin: Instant): Long = maxOf(Duration.between(debut, fin).toMillis(), 1L)

/**
 * Arrondit l'instant, à la minute entière, à un multiple de [pas] minutes depuis le début de
 * son jour dans [zone]. [inferieur] = vrai : vers le bas ; faux : vers le haut.
 */
private fun arrondi(
    instant: Instant,
    inferieur: Boolean,
    pas: Long = PAS_ARRONDI_MINUTES,
    zone: ZoneId = ZoneId.systemDefault(),
): Instant {
    // Seconds are dropped before rounding down; rounding up starts from the next minute, so
    // 10:05:30 rounded up gives 10:10.
    val exact = instant.atZone(zone).toLocalDateTime()
    val local = exact.truncatedTo(ChronoUnit.MINUTES)
        .let { if (inferieur || it == exact) it else it.plusMinutes(1) }
    val minutesDuJour = local.hour * 60L + local.minute
    val reste = minutesDuJour % pas
    // Example with pas 5: 10:07 has reste 2, giving 10:05 down and 10:10 up. 10:05 stays as it is
    // both ways.
    val delta = if (inferieur) -reste else if (reste == 0L) 0L else pas - reste
    // Rounding 23:58 up gives 1440 minutes, which lands on the next day's midnight. The minutes
    // are added to the local time, so a day with a clock change keeps its hours.
    return local.toLocalDate().atStartOfDay().plusMinutes(minutesDuJour + delta)
        .atZone(zone).toInstant()
}

/**
 * Ajoute le lien [deId] → [versId] s'il n'a pas déjà été tracé et si les deux barres existent : le
 * tracé part de la fin de la barre source, à mi-hauteur de ligne, et rejoint la barre cible en équerre.
 */
private fun ajouterLien(
    vus: MutableSet<Pair<String, String>>,
    barres: Map<String, BarreGantt>,
    geometrie: GeometrieGantt,
    liens: MutableList<LienGantt>,
    genre: GenreLien,
    deId: String,
    versId: String,
) {
    // The pair is recorded before the bars are looked up, so a pair whose bar is missing is never
    // tried again. Since chains are traced first, a rendez-vous or cook relay on the same pair as
    // a chain link is not drawn a second time.
    if (!vus.add(deId to versId)) return // précédence déjà dessinée
    val de = barres[deId] ?: return
    val vers = barres[versId] ?: return
    val xFin = de.x + de.largeur
    val yDe = de.y + geometrie.hauteurLigne / 2
    val yVers = vers.y + geometrie.hauteurLigne / 2
    val points = buildList {
        add(PointGantt(xFin, yDe))
        // The middle point is skipped when the target starts exactly where the source ends, so the
        // polyline has no repeated point. Example: xFin 100, vers.x 140 gives (100,yDe),
        // (140,yDe), (140,yVers).
        if (vers.x != xFin) add(PointGantt(vers.x, yDe))
        add(PointGantt(vers.x, yVers))
    }
    liens.add(
        LienGantt(genre, deId, versId, points),
    )
}
