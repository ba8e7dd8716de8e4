package be.beltavia.kitchenflow.desktop

import java.awt.Toolkit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlin.math.PI
import kotlin.math.sin

/**
 * Sonnerie : motif de trois bips répété toutes les [PERIODE_MILLIS], joué
 * sur une ligne audio ([SourceDataLine]) si elle peut être ouverte, sinon
 * via le bip système (`java.awt.Toolkit.getDefaultToolkit().beep()`).
 *
 * Le son s'arrête avec [taire] ou automatiquement après [DUREE_MILLIS].
 */
internal object Sonnerie {

    private var fil: Thread? = null
    private const val FREQUENCE_HZ = 3550.0
    private const val ECHANTILLONNAGE_HZ = 22050f
    private const val BIP_MILLIS = 100               // durée d'un bip
    private const val AMPLITUDE = 9000.0
    private val DUREE_MILLIS = 30_000L               // durée totale
    private const val SILENCE_MILLIS = 100L          // écart entre deux bips d'un motif

    // ─── Schéma de la sonnerie ──────────────────────────────────────────────
    // Un motif est 3 bips séparés de SILENCE_MILLIS, suivi d'un grand silence
    // dont la durée est calculée pour que la période totale soit PERIODE_MILLIS.
    private const val PERIODE_MILLIS = 2_000L
    private const val GROUPE_MILLIS = (BIP_MILLIS + SILENCE_MILLIS) * 3  // 600 ms
    private const val REPOS_MILLIS  = PERIODE_MILLIS - GROUPE_MILLIS     // 1400 ms

    // Format partagé entre la ligne et le motif : 16 bits signés, mono,
    // little-endian.
    private val FORMAT = AudioFormat(ECHANTILLONNAGE_HZ, 16, 1, true, false)

    // ─── Ouvreur de ligne ───────────────────────────────────────────────────
    // Ouvre et démarre une ligne audio au format [FORMAT] ; remplaçable.
    internal var ouvreurDeLigne: () -> SourceDataLine = {
        AudioSystem.getSourceDataLine(FORMAT).apply {
            open(FORMAT)
            start()
        }
    }

    /** Drapeau one-shot : true après un échec d'ouverture de la ligne ; les
     *  déclenchements suivants passent directement au bip système. */
    private var audioIndisponible = false

    /** Référence vers la ligne audio en cours, pour pouvoir l'arrêter de
     *  l'extérieur via [taire]. Une seule ligne à la fois. */
    private var ligneEnCours: SourceDataLine? = null

    /**
     * Démarre la sonnerie si elle n'est pas déjà en cours.
     * Idempotent : si un fil est encore actif, on n'en relance pas un autre.
     */
    @Synchronized
    fun reveiller() {
        // Checked under the lock, so concurrent calls cannot start two ringing threads; a finished
        // thread lets the next call restart.
        if (fil?.isAlive == true) return
        val nouveau = Thread({ sonner() }, "kitchenflow-sonnerie")
        // Daemon thread, so a ringing bell never keeps the JVM from exiting.
        nouveau.isDaemon = true
        nouveau.start()
        fil = nouveau
    }

    /**
     * Coupe immédiatement la sonnerie en interrompant le fil et en arrêtant
     * la ligne audio en cours. No-op si rien ne sonne.
     */
    @Synchronized
    fun taire() {
        // The tone loop only sees the interrupt between two patterns, and the fallback only when a
        // sleep throws.
        fil?.interrupt()
        fil = null
        val ligne = ligneEnCours ?: return
        // Cleared before the asynchronous stop so a second call cannot pick up the same line
        // again.
        ligneEnCours = null
        // stop()/flush()/close() peuvent bloquer : on passe par un thread jetable.
        val arret = Thread {
            runCatching { ligne.stop() }
            runCatching { ligne.flush() }
            runCatching { ligne.close() }
        }
        arret.isDaemon = true
        arret.start()
    }

    private fun sonner() {
        // The deadline is checked only between patterns, so ringing can run up to one period (2 s)
        // past 30 s.
        val echeance = System.currentTimeMillis() + DUREE_MILLIS
        // Court-circuit : si une tentative précédente a échoué, on saute
        // directement au bip système sans réessayer.
        val ligne = if (audioIndisponible) null else runCatching { ouvreurDeLigne() }.getOrNull()
        // Any exception from ouvreurDeLigne, including open or start, yields null and falls back
        // to the system beep.
        try {
            if (ligne == null) {
                // Never reset, so once opening fails, later calls never retry the audio line.
                audioIndisponible = true
                sonnerAvecBipSysteme(echeance)
            } else {
                ligneEnCours = ligne
                sonnerAvecTon(ligne, echeance)
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag cleared when sleep or write threw.
            Thread.currentThread().interrupt()
        } finally {
            // Under the lock, and only if it is still this thread's line, so a ringing started by
            // reveiller after taire keeps its own line for the next taire.
            synchronized(this) { if (ligneEnCours === ligne) ligneEnCours = null }
            // May also be closed by the thread started in taire; runCatching absorbs a second
            // close.
            runCatching { ligne?.close() }
        }
    }

    /** Émission via la ligne audio : boucle write/drain sur le motif
     *  pré-calculé. */
    private fun sonnerAvecTon(ligne: SourceDataLine, echeance: Long) {
        val motif = motif()
        while (System.currentTimeMillis() < echeance && !Thread.currentThread().isInterrupted) {
            // One pattern covers the whole 2 s period, its trailing silence included, so each
            // write then drain plays exactly one period.
            ligne.write(motif, 0, motif.size)
            ligne.drain()
        }
    }

    /** Émission via Toolkit.beep() (repli sans ligne audio) : trois appels
     *  espacés de BIP_MILLIS + SILENCE_MILLIS, puis sommeil REPOS_MILLIS
     *  pour respecter la période. */
    private fun sonnerAvecBipSysteme(echeance: Long) {
        while (System.currentTimeMillis() < echeance) {
            repeat(3) {
                // A failing beep still keeps the timing, because the sleeps go on.
                runCatching { Toolkit.getDefaultToolkit().beep() }
                Thread.sleep(BIP_MILLIS + SILENCE_MILLIS)
            }
            // 3 × (100 + 100) ms + 1400 ms gives the 2000 ms period of the tone path.
            Thread.sleep(REPOS_MILLIS)
        }
    }

    /** Bip unique, calculé une seule fois. */
    private val TON by lazy(::ton)

    /**
     * Synthèse d'un unique bip sinusoïdal ([FREQUENCE_HZ] pendant
     * [BIP_MILLIS]), en bytes 16 bits little. Une petite enveloppe linéaire
     * sur les bords évite les clics à l'écoute — les extrémités du signal
     * commencent et s'arrêtent à zéro.
     */
    private fun ton(): ByteArray {
        // 22050 × 0.1 = 2205 samples, so 4410 bytes.
        val n = (ECHANTILLONNAGE_HZ * (BIP_MILLIS / 1000.0)).toInt()
        val fondu = 88  // échantillons de fondu en entrée et en sortie (≈ 4 ms)
        val sortie = ByteArray(n * 2)
        for (i in 0 until n) {
            val enveloppe = when {
                i < fondu   -> i.toDouble() / fondu
                i > n - fondu -> (n - i).toDouble() / fondu
                else        -> 1.0
            }
            // A peak of 9000 stays well inside the signed 16-bit range, so there is no clipping.
            val valeur = (sin(2.0 * PI * FREQUENCE_HZ * i / ECHANTILLONNAGE_HZ) *
                enveloppe * AMPLITUDE).toInt()
            // Conversion little-endian 16 bits signés.
            sortie[2 * i]     = (valeur and 0xFF).toByte()
            // shr keeps the sign, so negative samples get their two's-complement high byte.
            sortie[2 * i + 1] = ((valeur shr 8) and 0xFF).toByte()
        }
        return sortie
    }

    /**
     * Assemble le motif : 3 bips séparés de [ecartMillis], dans un tampon
     * couvrant [PERIODE_MILLIS] ; le reste du tampon est du silence.
     */
    internal fun motif(ecartMillis: Long = SILENCE_MILLIS): ByteArray {
        // 22050 × 2000 / 1000 = 44100 samples, so 88200 bytes of silence by default.
        val total = (ECHANTILLONNAGE_HZ * PERIODE_MILLIS / 1000).toInt() * 2
        val motif = ByteArray(total)
        for (k in 0 until 3) {
            // Multiplied by 2 after truncation, so the offset stays on a sample boundary: k = 0,
            // 1, 2 gives 0, 8820 and 17640 bytes. If ecartMillis goes above about 850, the third
            // beep runs past the buffer and copyInto throws.
            val depart = (ECHANTILLONNAGE_HZ * k * (BIP_MILLIS + ecartMillis) / 1000).toInt() * 2
            TON.copyInto(motif, depart)
        }
        return motif
    }
}
