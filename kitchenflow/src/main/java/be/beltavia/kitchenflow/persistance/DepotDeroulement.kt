/*
 * Writes a run's journal as one JSON object per line and reads it back into a Deroulement. The
 * write methods each build a LigneDeroulementJson, header through ecrireEntete and moments through
 * ligne, and hand it to ajouter, which encodes it and appends one line to chemin. charger reads
 * the whole file and decodes every non-blank line. It then takes the first entete line, requires
 * its version to equal VERSION_FORMAT, and converts each decoded line with the header's plats. A
 * file needs an entete line before charger can succeed.
 */
package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Journal du déroulement : une ligne [LigneDeroulementJson] par moment, ajoutée en
 * [StandardOpenOption.CREATE]+APPEND par [Files.writeString], format versionné
 * ([VERSION_FORMAT]).
 *
 * Le fichier commence par son entête (version, application, zone de saisie, paramètres,
 * plats) puis accueille les moments ; [charger] reconstitue le [Deroulement].
 */
class DepotDeroulement(val chemin: Path) {

    /** Écrit l'entête du fichier (application, zone, paramètres, plats). */
    fun ecrireEntete(application: String, plats: List<Plat>, parametres: Parametres, maintenant: Instant) {
        // The header carries le rather than a, and records the system zone so charger can restore
        // it instead of assuming the reader's zone.
        ajouter(
            LigneDeroulementJson(
                version = VERSION_FORMAT,
                type = "entete",
                application = application,
                le = maintenant.toString(),
                zone = ZoneId.systemDefault().id,
                parametres = parametres.versParametresJson(),
                plats = plats.map { it.versJson() },
            )
        )
    }

    fun ecrireOuverture(menu: Menu, a: Instant) = ajouter(ligne("ouverture", a) { it.avecMenu(menu) })

    fun ecrireAvisMenu(menu: Menu, a: Instant) = ajouter(ligne("avis", a) { it.avecMenu(menu) })

    /**
     * Shares the type "avis" with ecrireAvisMenu; the two are told apart only by which fields are
     * filled, platId and plat here versus menu there.
     */
    fun ecrireAvisPlat(plat: Plat, a: Instant) =
        ajouter(ligne("avis", a) { it.copy(platId = plat.id, plat = plat.versJson()) })

    /**
     * Instants and durations are stored as their toString text; repereDebut and repereFin stay
     * null when absent instead of becoming the string "null".
     */
    fun ecrireReleve(releve: Releve) = ajouter(
        ligne("releve", releve.a) {
            it.copy(
                enMarche = releve.enMarche,
                service = releve.service.toString(),
                tFinEstimee = releve.tFinEstimee.toString(),
                axeDebut = releve.axe.debut.toString(),
                axeFin = releve.axe.fin.toString(),
                largeur = releve.largeur,
                etapes = releve.etapes.map { e ->
                    ReleveEtapeJson(
                        platId = e.platId,
                        etapeId = e.etapeId,
                        debutPrevu = e.debutPrevu.toString(),
                        finPrevue = e.finPrevue.toString(),
                        repereDebut = e.repereDebut?.toString(),
                        repereFin = e.repereFin?.toString(),
                        etat = e.etat,
                        finEffective = e.finEffective.toString(),
                        tache = e.tache,
                    )
                },
            )
        }
    )

    /**
     * Relit le fichier : une ligne illisible n'est tolérée que si c'est la dernière
     * non vide ; elle est alors signalée par [Deroulement.tronque].
     */
    fun charger(): Deroulement {
        val contenu = try {
            Files.readString(chemin)
        } catch (e: IOException) {
            throw ErreurPersistance("lecture impossible de $chemin", e)
        }
        val lignesNonVides = contenu.lineSequence().filter { it.isNotBlank() }.toList()

        var tronque = false
        val decodees = lignesNonVides.mapIndexedNotNull { index, brut ->
            try {
                index to FORMAT.decodeFromString(LigneDeroulementJson.serializer(), brut)
            } catch (e: SerializationException) {
                // With three non-blank lines, an unreadable line at index 1 throws, while one at
                // index 2 is dropped and marks the result as truncated.
                if (index != lignesNonVides.lastIndex) {
                    throw FormatFichierInvalideException("$chemin : ligne $index illisible (${e.message})", e)
                }
                tronque = true
                null
            }
        }

        // Only the first entete line is used for version, plats and settings, wherever it sits
        // among the decoded lines.
        val entete = decodees.firstOrNull { it.second.type == "entete" }?.second
            ?: throw FormatFichierInvalideException("$chemin : entete absente")
        if (entete.version != VERSION_FORMAT) {
            throw FormatFichierInvalideException("$chemin : version ${entete.version} inconnue (format courant : $VERSION_FORMAT)")
        }

        // These plats are passed to every line's conversion, so moments are resolved against the
        // header's dishes.
        val plats = (entete.plats ?: emptyList()).map { it.versDomaine() }
        val moments = decodees.mapNotNull { (_, json) -> json.versLigne(plats, source = chemin.toString()) }

        // Missing header fields fall back to an empty application, Instant.EPOCH, the reader's
        // system zone and default Parametres.
        return Deroulement(
            application = entete.application ?: "",
            le = entete.le?.let { instant(it, chemin.toString()) } ?: Instant.EPOCH,
            zone = entete.zone?.let { ZoneId.of(it) } ?: ZoneId.systemDefault(),
            parametres = entete.parametres?.versParametres() ?: Parametres(),
            plats = plats,
            lignes = moments,
            tronque = tronque,
        )
    }

    /**
     * Stamps version, type and the moment a, then lets garnir add the type-specific fields on a
     * copy.
     */
    private fun ligne(type: String, a: Instant, garnir: (LigneDeroulementJson) -> LigneDeroulementJson) =
        garnir(LigneDeroulementJson(version = VERSION_FORMAT, type = type, a = a.toString()))

    /** Le menu et ses plats, que la relecture résout sans dépendre des plats de l'entête. */
    private fun LigneDeroulementJson.avecMenu(menu: Menu) =
        copy(menu = menu.versJson(), plats = menu.plats.map { it.versJson() })

    private fun ajouter(json: LigneDeroulementJson) {
        // Encoding happens before the file is touched, so a line that fails to encode leaves the
        // file unchanged.
        val texte = FORMAT.encodeToString(LigneDeroulementJson.serializer(), json)
        try {
            // Creates missing parent folders so the first write into a new folder does not fail.
            chemin.parent?.let { Files.createDirectories(it) }
            // The trailing newline ends each record, which is what lets charger split records with
            // lineSequence.
            Files.writeString(chemin, texte + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        } catch (e: IOException) {
            throw ErreurPersistance("ecriture impossible de $chemin", e)
        }
    }

    companion object {
        /** Version courante du format de fichier (entete.version). */
        const val VERSION_FORMAT = 1

        /**
         * Keys that LigneDeroulementJson does not declare are skipped when reading instead of
         * failing the line.
         */
        private val FORMAT = Json { ignoreUnknownKeys = true }

        /** Horodatage des noms de fichier (yyyyMMdd-HHmmss). */
        private val HORODATAGE = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

        /** Crée un dépôt dans [dossier], nommé d'après [maintenant] dans la zone du système. */
        fun creer(dossier: Path, maintenant: Instant): DepotDeroulement {
            val zone = ZoneId.systemDefault()
            // Names have one-second resolution, so two calls in the same second with the same
            // folder yield the same path, and later writes append to that file.
            val nom = "deroulement-${HORODATAGE.format(maintenant.atZone(zone))}.jsonl"
            return DepotDeroulement(dossier.resolve(nom))
        }
    }
}
