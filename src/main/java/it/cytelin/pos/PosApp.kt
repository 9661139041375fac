/*
 * Builds and wires the process-wide singletons, each created lazily on first access. Repo sits
 * under everything. CloudManager, ImageStore and SyncEngine all receive it, and the last two also
 * take the cloud. onCreate forces the chain into existence at startup: it attaches sync to cloud,
 * then starts cloud and updates in appScope.
 */
package it.cytelin.pos

import android.app.Application
import it.cytelin.pos.cloud.CloudManager
import it.cytelin.pos.cloud.ImageStore
import it.cytelin.pos.cloud.SyncEngine
import it.cytelin.pos.cloud.UpdateManager
import it.cytelin.pos.data.CounterFloors
import it.cytelin.pos.data.PosDb
import it.cytelin.pos.data.Repo
import it.cytelin.pos.data.SyncStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

/**
 * Application che contiene le istanze uniche del processo: Repo, cloud,
 * sync, immagini e aggiornamenti, create pigramente al primo uso.
 */
class PosApp : Application() {
    val repo: Repo by lazy { Repo(PosDb.create(this), CounterFloors(this)) }

    /** Scope dei lavori che vivono quanto il processo, non una schermata. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val cloud: CloudManager by lazy { CloudManager(this, repo) }

    /**
     * Di processo, non di schermata. La cloud lo riceve in onCreate.
     */
    val sync: SyncEngine by lazy {
        // Building this also builds images, which needs cloud but not sync, so the lazy properties
        // do not form a cycle.
        SyncEngine(
            context = this,
            cloud = cloud,
            repo = repo,
            store = SyncStore(repo.database),
            images = images,
        )
    }

    /**
     * Gestione delle foto, legata allo scope dell'app e non a una schermata.
     */
    val images: ImageStore by lazy { ImageStore(this, cloud, repo, appScope) }

    val updates: UpdateManager by lazy { UpdateManager(this) }

    override fun onCreate() {
        super.onCreate()
        // La cloud riceve il motore di sync e parte nello scope dell'app.
        cloud.sync = sync
        // Sync is attached on the line above, before start, so the cloud already has its engine
        // when its work begins.
        cloud.start(appScope)

        // Avvia il controllo degli aggiornamenti.
        updates.start(appScope)
        // First run: default VAT rates and settings, before any screen reads them.
        runBlocking { repo.seedIfEmpty() }
    }
}
