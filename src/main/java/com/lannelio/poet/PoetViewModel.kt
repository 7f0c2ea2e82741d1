/*
 * Holds a reading app's state and exposes it as read-only StateFlows. Loading merges works cached
 * in the "works" directory with bundled content, reading both on the IO dispatcher. Bookmarks,
 * recent ids, font size and per-work positions persist in SharedPreferences, and the query
 * persists in SavedStateHandle. Online search goes through PoemService, which exists only after a
 * successful load. A generation counter ties each fetch to the search that started it, and
 * loadMore pages within the current generation.
 */
package com.lannelio.poet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PoetViewModel(
    application: Application,
    private val saved: SavedStateHandle
) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("reading", android.content.Context.MODE_PRIVATE)

    private val _content = MutableStateFlow<PoetContent?>(null)
    val content: StateFlow<PoetContent?> = _content.asStateFlow()
    private val _loadError = MutableStateFlow(false)
    val loadError: StateFlow<Boolean> = _loadError.asStateFlow()
    private val _works = MutableStateFlow<Map<String, Work>>(emptyMap())
    val works: StateFlow<Map<String, Work>> = _works.asStateFlow()
    /**
     * The set from getStringSet is copied, because SharedPreferences forbids modifying the
     * instance it returns.
     */
    private val _bookmarks = MutableStateFlow(preferences.getStringSet("bookmarks", emptySet())!!.toSet())
    val bookmarks: StateFlow<Set<String>> = _bookmarks.asStateFlow()
    private val _recent = MutableStateFlow(readStrings("recent"))
    val recent: StateFlow<List<String>> = _recent.asStateFlow()
    private val _fontSize = MutableStateFlow(preferences.getInt("fontSize", 22))
    val fontSize: StateFlow<Int> = _fontSize.asStateFlow()
    private val _query = MutableStateFlow(saved.get<String>("query").orEmpty())
    val query: StateFlow<String> = _query.asStateFlow()
    private val _online = MutableStateFlow<List<Work>>(emptyList())
    val online: StateFlow<List<Work>> = _online.asStateFlow()
    private val _searching = MutableStateFlow(false)
    val searching: StateFlow<Boolean> = _searching.asStateFlow()
    private val _searchError = MutableStateFlow(false)
    val searchError: StateFlow<Boolean> = _searchError.asStateFlow()
    private val _moreAvailable = MutableStateFlow(false)
    val moreAvailable: StateFlow<Boolean> = _moreAvailable.asStateFlow()
    var offlineForQA = false
    private var service: PoemService? = null
    private var searchJob: Job? = null
    // Bumped on every new search so results of outdated requests are ignored
    private var generation = 0
    private var searchAll = false

    init { load() }

    /**
     * Cached works come before bundled ones in the sum, so associateBy keeps the bundled work when
     * ids collide. Any exception sets loadError and leaves the earlier content, works and service
     * in place.
     */
    fun load() {
        _loadError.value = false
        viewModelScope.launch { try {
            val loaded = withContext(Dispatchers.IO) { PoetContent.load(getApplication()) }
            val cached = withContext(Dispatchers.IO) {
                // A missing directory gives null, so the result is empty; files that fail to parse
                // are dropped.
                File(getApplication<Application>().filesDir, "works").listFiles()?.mapNotNull { file ->
                    runCatching { Work.parse(JSONObject(file.readText())) }.getOrNull()
                }.orEmpty()
            }
            _works.value = (cached + loaded.works).associateBy { it.id }
            _content.value = loaded
            service = PoemService(getApplication(), loaded.name)
        } catch (_: Exception) { _loadError.value = true } }
    }

    /**
     * A missing key reads as "[]", and malformed JSON falls back to an empty list.
     */
    private fun readStrings(key: String) = runCatching { preferences.getString(key, "[]")!!.let(::JSONArray).strings() }.getOrDefault(emptyList())
    /**
     * Picks by epoch day modulo the count, for example day 19000 with 3 works gives index 1;
     * floorMod keeps the index non-negative. Returns null while content is absent or empty.
     */
    fun daily() = _content.value?.works?.takeIf { it.isNotEmpty() }?.let {
        it[Math.floorMod(LocalDate.now().toEpochDay(), it.size.toLong()).toInt()]
    }
    /**
     * Ignores unknown ids, then moves the id to the front without duplicates, keeps at most 30 and
     * saves them as a JSON array.
     */
    fun visit(id: String) { if (id in _works.value) { _recent.value = (listOf(id) + _recent.value.filterNot { it == id }).take(30); preferences.edit().putString("recent", JSONArray(_recent.value).toString()).apply() } }
    fun toggleBookmark(id: String) { _bookmarks.value = if (id in _bookmarks.value) _bookmarks.value - id else _bookmarks.value + id; preferences.edit().putStringSet("bookmarks", _bookmarks.value.toSet()).apply() }
    /**
     * Out-of-range values are clamped, so 40 is stored as 32.
     */
    fun setFontSize(value: Int) { _fontSize.value = value.coerceIn(18, 32); preferences.edit().putInt("fontSize", _fontSize.value).apply() }
    /**
     * Works never saved return (0, 0).
     */
    fun position(id: String) = preferences.getInt("index.$id", 0) to preferences.getInt("offset.$id", 0)
    fun savePosition(id: String, index: Int, offset: Int) { preferences.edit().putInt("index.$id", index).putInt("offset.$id", offset).apply() }

    fun search(query: String, all: Boolean = false, immediate: Boolean = false) {
        // Increments generation before any launch, so fetches already running discard their
        // results.
        _query.value = query; saved["query"] = query; searchAll = all; searchJob?.cancel(); val requested = ++generation
        _online.value = emptyList(); _searchError.value = false; _moreAvailable.value = false
        // A blank query stops here unless all is set.
        if (query.isBlank() && !all) { _searching.value = false; return }
        _searching.value = true
        // Waits 350 ms unless immediate; a newer search cancels this job during the wait.
        searchJob = viewModelScope.launch { if (!immediate) delay(350); fetchSearch(requested, query, 0) }
    }
    fun retrySearch() = search(_query.value, searchAll, immediate = true)
    fun loadMore() {
        // Refuses while a fetch runs or the last page was short.
        if (_searching.value || !_moreAvailable.value) return
        // Keeps the current generation, so a new search invalidates this page; the offset is the
        // number of results already shown.
        val requested = generation; val query = _query.value; val offset = _online.value.size
        _searching.value = true; _searchError.value = false
        searchJob = viewModelScope.launch { fetchSearch(requested, query, offset) }
    }
    private suspend fun fetchSearch(requested: Int, query: String, offset: Int) { try {
        // Throws before load has finished; the catch below turns that into searchError.
        val active = checkNotNull(service) { "loading" }
        active.offline = offlineForQA
        val page = active.search(query, offset)
        if (requested != generation) return
        // Offset 0 replaces the results; later pages append, dropping repeated ids.
        _online.value = if (offset == 0) page else (_online.value + page).distinctBy { it.id }
        // Only a full page of 50 allows another loadMore.
        _moreAvailable.value = page.size == 50
        // Bundled works are added last, so they override online entries with the same id.
        _works.value = _works.value + page.associateBy { it.id } + (_content.value?.works?.associateBy { it.id }.orEmpty())
        withContext(Dispatchers.IO) {
            val dir = File(getApplication<Application>().filesDir, "works").apply { mkdirs() }
            // Write to a temporary file first so a partially written cache entry is never read
            page.forEach {
                val temporary = File(dir, "${it.id}.tmp"); val target = File(dir, "${it.id}.json")
                // Skips any id whose file would resolve outside dir.
                if (!temporary.isDirectChildOf(dir) || !target.isDirectChildOf(dir)) return@forEach
                temporary.writeText(it.toJson().toString()); temporary.renameTo(target)
            }
        }
    } catch (error: CancellationException) { throw error } catch (_: Exception) { if (requested == generation) _searchError.value = true } finally { if (requested == generation) _searching.value = false } }
    /**
     * Compares canonical paths, so ".." or separators inside a name are resolved before the check.
     */
    private fun File.isDirectChildOf(dir: File) = canonicalFile.parentFile == dir.canonicalFile
    /**
     * A blank query returns every work; matching ignores case, and results are sorted by
     * displayTitle.
     */
    fun localSearch(query: String) = _works.value.values.filter { query.isBlank() || it.title.contains(query, true) || it.displayTitle.contains(query, true) || it.content.contains(query, true) }.sortedBy { it.displayTitle }
}
