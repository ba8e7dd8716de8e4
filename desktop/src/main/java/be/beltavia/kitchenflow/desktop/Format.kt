package be.beltavia.kitchenflow.desktop

import be.beltavia.kitchenflow.domain.InstanceEtape
import be.beltavia.kitchenflow.domain.enTexte
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * HH is the 24-hour clock, 00 to 23.
 */
private val FORMAT_HEURE: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

private val FORMAT_HEURE_SECONDE: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

private val FORMAT_DATE_HEURE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

private val FORMAT_DATE_COURTE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM")

/** L'heure locale d'un instant. */
fun Instant.hhmm(): String = atZone(ZoneId.systemDefault()).format(FORMAT_HEURE)

/** L'heure locale d'un instant, secondes incluses. */
fun Instant.hhmmss(): String = atZone(ZoneId.systemDefault()).format(FORMAT_HEURE_SECONDE)

/** La date et l'heure locales d'un instant. */
fun Instant.dateHeure(): String = atZone(ZoneId.systemDefault()).format(FORMAT_DATE_HEURE)

/** L'heure d'horloge locale d'un instant. */
fun Instant.heureLocale(): LocalTime = atZone(ZoneId.systemDefault()).toLocalTime()

/**
 * Le prochain passage, dans le fuseau donné, d'une heure d'horloge : aujourd'hui si elle
 * n'est pas encore passée, demain sinon.
 */
fun LocalTime.prochainPassage(maintenant: Instant, zone: ZoneId = ZoneId.systemDefault()): Instant {
    val aujourdHui = maintenant.atZone(zone).toLocalDate()
    val candidat = aujourdHui.atTime(this).atZone(zone).toInstant()
    // The comparison is strict, so an hour equal to now gives now itself, not tomorrow. Example:
    // at 23:00, 22:30 gives 22:30 the next day.
    return if (candidat.isBefore(maintenant)) aujourdHui.plusDays(1).atTime(this).atZone(zone).toInstant() else candidat
}

/**
 * Le jour d'un instant, et seulement s'il n'est pas celui d'aujourd'hui : `demain` ou une
 * date courte.
 */
fun Instant.complementDeJour(maintenant: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
    when (val jour = atZone(zone).toLocalDate()) {
        // Days are compared in the given zone, so the boundary is local midnight.
        maintenant.atZone(zone).toLocalDate() -> ""
        maintenant.atZone(zone).toLocalDate().plusDays(1) -> "demain"
        else -> "le ${jour.format(FORMAT_DATE_COURTE)}"
    }

/** Vrai quand l'instant tombe le jour donné. */
fun Instant.estCeJour(jour: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Boolean =
    atZone(zone).toLocalDate() == jour

/** L'heure seule quand l'instant tombe le jour donné, précédée de la date sinon. */
fun Instant.hhmmOuDate(jour: LocalDate, zone: ZoneId = ZoneId.systemDefault()): String {
    val ici = atZone(zone)
    return if (ici.toLocalDate() == jour) ici.format(FORMAT_HEURE) else "${ici.format(FORMAT_DATE_COURTE)} ${ici.format(FORMAT_HEURE)}"
}

/** Une heure qui porte son jour quand celui-ci n'est pas aujourd'hui. */
fun Instant.hhmmSitue(maintenant: Instant, zone: ZoneId = ZoneId.systemDefault()): String {
    val ici = atZone(zone)
    val jour = ici.toLocalDate()
    val aujourdHui = maintenant.atZone(zone).toLocalDate()
    val heure = ici.format(FORMAT_HEURE)
    return when (jour) {
        aujourdHui -> heure
        aujourdHui.plusDays(1) -> "demain $heure"
        else -> "${jour.format(FORMAT_DATE_COURTE)} $heure"
    }
}

/**
 * Le résumé de la préparation : service cible, heure où le repas sera prêt et, s'il y en a
 * un, le retard. `À l'arrêt` quand la préparation n'est pas en marche.
 */
fun resumeDePreparation(enMarche: Boolean, serviceCible: Instant, repasPretA: Instant, maintenant: Instant): String {
    if (!enMarche) return "À l'arrêt"
    val retard = Duration.between(serviceCible, repasPretA)
    val resume = StringBuilder()
    resume.append("Service cible ${serviceCible.quandEnTexte(maintenant)}")
    resume.append("   ·   repas prêt ${repasPretA.quandEnTexte(maintenant)}")
    // Only a strictly positive gap is a delay; a meal ready early or exactly on time adds nothing.
    if (!retard.isNegative && !retard.isZero) {
        resume.append("  (retard de ${retard.enTexte()})")
    }
    return resume.toString()
}

/**
 * Relies on complementDeJour giving an empty string for today, so today reads "à 14:05" and
 * tomorrow "demain à 14:05". The system default zone is always used here.
 */
private fun Instant.quandEnTexte(maintenant: Instant): String =
    when (val jour = complementDeJour(maintenant)) {
        "" -> "à ${hhmm()}"
        else -> "$jour à ${hhmm()}"
    }

/** Une étape de plat : son nom, sa durée et son créneau. */
fun ficheDEtape(instance: InstanceEtape): String = buildString {
    append("${instance.platNom} · ${instance.etapeNom}\n")
    append("${instance.duree.enTexte()}\n")
    append("${instance.heureDebutPrevue.hhmm()} → ${instance.heureFinPrevue.hhmm()}")
    if (instance.parallele) append("   (en parallèle)")
}

/** Une durée à la seconde près : `3 min 05 s`, ou `42 s` sous la minute. */
fun Duration.enTextePrecis(): String {
    // Only whole seconds count; the nanosecond part is dropped. Example: 185 s gives 3 minutes and
    // 5, padded to "3 min 05 s". Callers in this file pass non-negative durations.
    val minutes = seconds / 60
    val secondesRestantes = (seconds % 60).toInt()
    return if (minutes > 0) "$minutes min ${secondesRestantes.toString().padStart(2, '0')} s" else "$seconds s"
}

/** Un écart signé, précédé d'une espace. Vide à l'heure juste. */
fun Duration.enEcart(): String =
    when {
        isZero -> ""
        // enTexte is given the positive size; the sign is written here.
        isNegative -> " -${negated().enTexte()}"
        else -> " +${enTexte()}"
    }

/**
 * La marge d'une contrainte et l'état où elle se trouve : le temps restant avant l'échéance,
 * ou depuis combien de temps elle est dépassée.
 */
fun margeEnTexte(marge: Duration, echeance: Instant, maintenant: Instant): String {
    val reste = Duration.between(maintenant, echeance)
    val etat = when {
        // At the exact deadline the gap is zero, not negative, so it reads "reste 0 s".
        reste.isNegative -> "   — dépassée depuis ${reste.negated().enTexte()}"
        else -> "   — reste ${reste.enTextePrecis()}"
    }
    return "marge : ${marge.enTexte()}$etat"
}

/** L'avertissement pour une marge dépassée, avec sa valeur quand elle est connue. */
fun margeDepasseeEnTexte(marge: Duration?): String =
    when (marge) {
        null -> "Marge dépassée"
        else -> "Marge de ${marge.enTexte()} dépassée"
    }

/**
 * Le décompte vers un instant, à la seconde près : `dans …` avant lui, `en retard de …`
 * quand il est dépassé.
 */
fun decompteVers(cible: Instant, maintenant: Instant): String {
    val ecart = Duration.between(maintenant, cible)
    // A target equal to now reads "dans 0 s".
    return if (ecart.isNegative) "en retard de ${ecart.negated().enTextePrecis()}" else "dans ${ecart.enTextePrecis()}"
}

/**
 * La première phrase ou la première ligne d'une description, la plus courte des deux.
 * Vide sans description.
 *
 * La phrase ne s'interrompt pas sur un point décimal : « marmite à 103.5 °C » reste lisible.
 */
fun resumeDeDescription(description: String?): String {
    val texte = description?.trim().orEmpty()
    if (texte.isEmpty()) return ""
    // Without a newline the whole text counts as one line; the index excludes the newline itself.
    val finDeLigne = texte.indexOf('\n').let { if (it >= 0) it else texte.length }
    // A dot with a digit on each side is skipped, so in "à 103.5 °C. Remuer" the sentence ends
    // after "°C."; the +1 keeps that final dot in the result.
    val finDePhrase = texte.indices.firstOrNull { texte[it] == '.' && !texte.entreDeuxChiffres(it) }
        ?.let { it + 1 } ?: texte.length
    // The shorter cut wins; the second trim drops spaces left just before a newline.
    return texte.take(minOf(finDeLigne, finDePhrase)).trim()
}

/** Un point entouré de chiffres n'est pas une fin de phrase. */
private fun String.entreDeuxChiffres(position: Int): Boolean =
    position > 0 && position + 1 < length && this[position - 1].isDigit() && this[position + 1].isDigit()
