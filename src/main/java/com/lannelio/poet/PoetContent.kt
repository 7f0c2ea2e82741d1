/*
 * Reads a bundled JSON document from the app's assets and turns it into one PoetContent value: the
 * poet's name, the app's theme colours, chapters of dated moments, works, reading collections,
 * artworks, search prompts, credits and genre counts. load only reads the asset as text, and parse
 * does all the mapping. Works are parsed first so that each moment can look up its work by id.
 * Guide chapters are indexed by epoch sequence so that a chapter with no overview can borrow the
 * guide's paragraphs. Required keys are read with getString, getInt, getJSONObject or
 * getJSONArray, which throw JSONException when the key is absent, so one missing required field
 * fails the whole load.
 */
package com.lannelio.poet

import android.content.Context
import org.json.JSONObject

/** Offline content loaded from assets/content.json. */
data class PoetContent(
    val slug: String,
    val name: String,
    val appName: String,
    val tagline: String,
    val paper: String,
    val ink: String,
    val accent: String,
    val night: String,
    val biography: String,
    val chronologyNote: String,
    val chapters: List<Chapter>,
    val works: List<Work>,
    val collections: List<ReadingCollection>,
    val artworks: List<Artwork>,
    val prompts: List<SearchPrompt>,
    val credits: List<Source>,
    val sources: List<Source>,
    val onlineCount: Int,
    val tangCount: Int,
    val ciCount: Int,
) {
    companion object {
        /**
         * Reads the whole asset on the calling thread; use closes the reader even if reading
         * throws.
         */
        fun load(context: Context): PoetContent {
            val text = context.assets.open("content.json").bufferedReader().use { it.readText() }
            return parse(text)
        }

        /**
         * The order of steps matters: featured titles are needed by Work.parse, and workById is
         * needed by the moments.
         */
        fun parse(json: String): PoetContent {
            val root = JSONObject(json)
            val composition = root.getJSONObject("composition")
            val poet = composition.getJSONObject("poet")
            val app = composition.getJSONObject("app")
            val palette = composition.getJSONObject("identity").getJSONObject("palette")
            val guide = root.getJSONObject("guide")
            // Maps each featured poem id to its featured title; if an id repeats, associate keeps
            // the last title.
            val featured = guide.array("featured")
                .objects()
                .associate { it.getString("id") to it.getString("title") }
            val works = root.getJSONArray("poems").objects().map {
                // The lookup yields null when the poem is not featured.
                Work.parse(it, featured[it.getString("id")])
            }
            // If two works share an id, the later one wins here, so moments link to it.
            val workById = works.associateBy { it.id }
            // Guide chapters are keyed by their epoch's sequence number, which is matched against
            // each moment chapter's epochSequence.
            val guideChapters = guide.array("chapters").objects()
                .associateBy { it.getJSONObject("epoch").getInt("sequence") }
            val chapters = root.getJSONObject("moments").getJSONArray("chapters").objects().map { chapter ->
                val number = chapter.getInt("epochSequence")
                // This is null when the guide has no chapter with this sequence.
                val guideChapter = guideChapters[number]
                Chapter(
                    sequence = number,
                    title = chapter.getString("title"),
                    start = chapter.getInt("startYear"),
                    end = chapter.getInt("endYear"),
                    thesis = chapter.text("thesis"),
                    overview = chapter.text("overview").ifEmpty {
                        // Used only when the chapter's own overview is empty. For example, guide
                        // paragraphs "A" and "B" become "A\n\nB". With no matching guide chapter,
                        // or no paragraphs, the overview stays empty.
                        guideChapter?.array("paragraphs")?.strings()?.joinToString("\n\n").orEmpty()
                    },
                    seed = chapter.text("placeSeed"),
                    moments = chapter.getJSONArray("moments").objects().map { moment ->
                        val date = moment.getJSONObject("date")
                        // This is null when the moment has no workId or names an unknown work;
                        // workTitle then falls back to the moment's own title field or a default
                        // label.
                        val work = workById[moment.text("workId")]
                        Moment(
                            id = moment.getString("id"),
                            year = date.getInt("year"),
                            dateLabel = date.text("lunar", date.text("eraLabel")),
                            place = moment.text("placeLabel"),
                            title = moment.getString("title"),
                            lede = moment.text("lede"),
                            body = moment.text("body"),
                            workId = moment.text("workId"),
                            workTitle = work?.displayTitle ?: moment.text("_workTitle", "相关作品"),
                            contextual = moment.text("workDating") == "contextual",
                            sources = moment.array("sources").objects().map {
                                // Joins only the non-empty parts. A chapter "卷三" with an empty
                                // quote gives just "卷三", with no " · " separator. Moment sources
                                // never carry a URL.
                                Source(it.text("book"), listOf(
                                    it.text("chapter"), it.text("quote"),
                                ).filter(String::isNotEmpty).joinToString(" · "), "")
                            },
                        )
                    },
                )
            }
            // notes is optional; when it is absent, the collection gets an empty notes map.
            val collections = root.getJSONObject("collections").getJSONArray("collections").objects().map { item ->
                val notes = item.optJSONObject("notes") ?: JSONObject()
                ReadingCollection(
                    id = item.getString("id"),
                    title = item.getString("title"),
                    thesis = item.text("thesis"),
                    intro = item.text("intro"),
                    seed = item.text("placeSeed"),
                    workIds = item.getJSONArray("workIds").strings(),
                    titles = item.array("_workTitles").strings(),
                    notes = notes.keys().asSequence().associateWith(notes::getString),
                )
            }
            // Every artwork must have an images array, even an empty one, because getJSONArray
            // throws otherwise.
            val artworks = root.getJSONArray("artworks").objects().map { item ->
                Artwork(
                    id = item.getString("id"),
                    title = item.getString("title"),
                    kind = item.text("kind"),
                    attribution = item.text("attribution"),
                    date = item.text("dateLabel"),
                    medium = item.text("medium"),
                    dimensions = item.text("dimensions"),
                    collection = item.text("collection"),
                    introduction = item.text("introduction"),
                    lookingNotes = item.text("lookingNotes"),
                    credit = item.text("imageCredit"),
                    sourceURL = item.text("sourceURL"),
                    licenseURL = item.text("licenseURL"),
                    images = item.getJSONArray("images").objects().map {
                        // asset is required for each image, while caption may be absent.
                        ArtImage(asset = it.getString("asset"), caption = it.text("caption"))
                    },
                )
            }
            // These genre objects feed the three counts at the end. org.json's optInt gives 0 for
            // a missing count, so such genres add nothing.
            val genres = composition.getJSONObject("capabilities")
                .getJSONObject("corpus").array("genres").objects()
            // Prompts are the only list that tolerates a missing parent object, because editorial
            // is read with optJSONObject.
            return PoetContent(
                slug = poet.getString("slug"),
                name = poet.getString("name"),
                appName = app.getString("displayName"),
                tagline = app.text("tagline"),
                paper = palette.getString("paper"),
                ink = palette.getString("ink"),
                accent = palette.getString("accent"),
                night = palette.text("night", "#1C211F"),
                biography = guide.text("biography"),
                chronologyNote = guide.text("chronologyNote"),
                chapters = chapters,
                works = works,
                collections = collections,
                artworks = artworks,
                prompts = composition.optJSONObject("editorial")
                    ?.array("searchPrompts")
                    ?.objects()
                    ?.map { SearchPrompt(it.getString("query"), it.text("hint")) }
                    .orEmpty(),
                credits = app.array("credits").objects().map { Source(it.text("title"), it.text("detail"), "") },
                sources = guide.array("sources").objects().map {
                    // Only guide sources pass a URL; app credits always get an empty one.
                    Source(it.text("title"), it.text("note"), it.text("url"))
                },
                onlineCount = genres.sumOf { it.optInt("count") },
                tangCount = genres.filter { it.text("id") == "tang" }.sumOf { it.optInt("count") },
                ciCount = genres.filter { it.text("id") == "ci" }.sumOf { it.optInt("count") },
            )
        }
    }
}
