/*
 * Builds a summary of spend, meeting time and task counts for one chosen period, shows it as
 * titled sections of label and value rows, and writes the same data to a PDF or CSV file for the
 * share sheet. update compares a signature string with sig and returns early when they match.
 * Otherwise it calls build, which takes its bounds from range and its breakdowns from group, then
 * lays out the resulting Report. The export buttons hold on to that Report, so an exported file
 * matches the screen as of the last rebuild.
 */
package app.helm.ui

import android.content.Intent
import android.view.ViewGroup
import android.widget.FrameLayout
import app.helm.ExportProvider
import app.helm.MainActivity
import app.helm.core.Fmt
import app.helm.core.Human
import app.helm.data.Store
import app.helm.team.Expense
import java.io.File
import java.time.LocalDate
import java.util.Locale

/**
 * Reports built on the device: spend by project, department, person and
 * category, the time spent in meetings, and task progress. A report can be
 * shared as a PDF or a CSV file through the share sheet.
 */
class ReportsPage(act: MainActivity) : Screen(act) {

    override val title = "Reports"
    private val content = act.col()
    override val view = scroller(content)

    /**
     * Indexes periods and picks the branch in range. Only the segment picker in update changes it.
     */
    private var period = 0 // 0 month, 1 previous month, 2 quarter, 3 year
    private val periods = listOf("This month", "Last month", "This quarter", "This year")
    /**
     * Last signature seen by update. Setting it to empty makes the next comparison fail, so the
     * page is rebuilt.
     */
    private var sig = ""

    // The period as LocalDate bounds on calendar boundaries; the end is exclusive.
    private fun range(): Pair<LocalDate, LocalDate> {
        // For every period except last month, the end is tomorrow, so today is included under the
        // half-open bounds.
        val today = LocalDate.now()
        return when (period) {
            0 -> today.withDayOfMonth(1) to today.plusDays(1)
            // Last month ends on the first of this month, which is excluded, so its final included
            // day is the last day of last month.
            1 -> today.withDayOfMonth(1).minusMonths(1) to today.withDayOfMonth(1)
            // Quarter start month: in month 8, ((8 - 1) / 3) * 3 + 1 = 7.
            2 -> today.withMonth(((today.monthValue - 1) / 3) * 3 + 1).withDayOfMonth(1) to
                today.plusDays(1)
            else -> today.withDayOfYear(1) to today.plusDays(1)
        }
    }

    // Everything in one report: the shown rows and the CSV text.
    data class Report(
        val title: String,
        val lines: List<Pair<String, List<Pair<String, String>>>>,
        val csv: String,
    )

    private fun build(): Report {
        val t = ts
        val org = t.org
        val (from, to) = range()
        /**
         * Both bounds become epoch milliseconds. Every filter below uses fromMs until toMs, which
         * includes the start and excludes the end.
         */
        val fromMs = Human.toEpoch(from.atStartOfDay())
        val toMs = Human.toEpoch(to.atStartOfDay())
        /**
         * The team's currency is used when there is an org, otherwise the profile's. Sums are
         * formatted in it whatever each expense's own currency is.
         */
        val cur = org?.currency ?: Store.current.profile.currency

        val lines = mutableListOf<Pair<String, List<Pair<String, String>>>>()
        /**
         * The column order here must match the order of fields appended for each row below.
         */
        val csv = StringBuilder("date,person,project,department,category,merchant,note,amount,currency,status\n")

        if (org != null) {
            // Withdrawn expenses are dropped from everything. Any other status still counts in the
            // Expenses total and the CSV, even when it is not one of the three summed statuses.
            val spent = t.expenses.values.filter {
                it.orgId == org.id && it.spentOn in fromMs until toMs && it.status != "withdrawn"
            }
            val approved = spent.filter { it.status == "approved" }
            val pending = spent.filter { it.status == "pending" }
            val rejected = spent.filter { it.status == "rejected" }

            // Approved, the first row of the first section, gets the larger READOUT_S style in
            // update.
            lines += "Spend" to listOf(
                "Approved" to Fmt.money(approved.sumOf { it.amount }, cur),
                "Waiting for approval" to Fmt.money(pending.sumOf { it.amount }, cur),
                "Rejected" to Fmt.money(rejected.sumOf { it.amount }, cur),
                "Expenses" to spent.size.toString(),
            )

            // Approved spend, grouped four ways.
            group(approved, lines, cur, "By project") { it.projectId.let { p ->
                t.projects[p]?.name ?: "No project"
            } }
            // The breakdowns sum approved expenses only. A missing project or department gets its
            // own fallback label, so it is still counted.
            group(approved, lines, cur, "By department") { t.depts[it.deptId]?.name ?: "No department" }
            group(approved, lines, cur, "By person") { t.name(it.userId) }
            group(approved, lines, cur, "By category") { it.category }

            // Rows go out oldest first. The date is the UTC epoch day from integer division, so
            // 90,000,000 ms gives day 1. The amount uses Locale.US so the decimal mark is always a
            // dot.
            for (e in spent.sortedBy { it.spentOn }) {
                val proj = t.projects[e.projectId]
                val dept = t.depts[e.deptId]
                csv.append(
                    listOf(
                        java.time.LocalDate.ofEpochDay(e.spentOn / 86_400_000).toString(),
                        quote(t.name(e.userId)), quote(proj?.name ?: ""), quote(dept?.name ?: ""),
                        quote(e.category), quote(e.merchant), quote(e.note),
                        "%.2f".format(Locale.US, e.amount), e.currency, e.status,
                    ).joinToString(","),
                ).append('\n')
            }
        } else {
            // No team: report personal spend instead.
            val mine = Store.current.expenses.filter { it.createdAt in fromMs until toMs }
            lines += "Personal spend" to listOf(
                "Total" to Fmt.money(mine.sumOf { it.amount }, cur),
                "Expenses" to mine.size.toString(),
            )
            // Personal rows have "You" as the person, empty project and department, the raw amount
            // and the status "personal". These rows use createdAt rather than spentOn.
            for (e in mine) {
                csv.append("${java.time.LocalDate.ofEpochDay(e.createdAt / 86_400_000)},You,,,${quote(e.category)},${quote(e.merchant)},${quote(e.note)},${e.amount},${e.currency},personal\n")
            }
        }

        // Time: meetings in the period, summed.
        val meetings = t.eventsBetween(fromMs, toMs)
        /**
         * Each meeting adds its length in hours: a 90-minute meeting is 5,400,000 / 3,600,000 =
         * 1.5.
         */
        val meetingHours = meetings.sumOf { (it.endAt - it.startAt) / 3_600_000.0 }
        /**
         * Meetings are grouped by the UTC day they start on. When days tie, maxByOrNull keeps the
         * first one in groupBy's encounter order.
         */
        val busiestDay = meetings.groupBy { it.startAt / 86_400_000 }.maxByOrNull { it.value.size }
        lines += "Time" to listOf(
            "Meetings" to meetings.size.toString(),
            "Hours in meetings" to Fmt.trim(meetingHours),
            "Busiest day" to (busiestDay?.let {
                java.time.LocalDate.ofEpochDay(it.key).format(
                    java.time.format.DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH),
                )
            } ?: "—"),
        )

        // Tasks: done by you, and done by your team whose tasks you set.
        val doneByMe = t.tasks.values.count { it.done && it.doneAt in fromMs until toMs && it.assigneeId == t.meId } +
            Store.current.tasks.count { it.done && it.createdAt in fromMs until toMs }
        /**
         * Counts finished tasks that you created for someone else. doneByMe above adds team tasks
         * assigned to you to the phone's own finished tasks, which are filtered by createdAt.
         */
        val doneByTeam = t.tasks.values.count {
            it.done && it.doneAt in fromMs until toMs && it.creatorId == t.meId && it.assigneeId != t.meId
        }
        lines += "Tasks" to listOf(
            "Done by you" to doneByMe.toString(),
            "Done by your team (tasks you set)" to doneByTeam.toString(),
            "Still open with your team" to t.tasksISet().count { !it.done }.toString(),
        )

        /**
         * The shown end is to minus one day, the last day included in the half-open range.
         */
        val head = "${org?.name ?: "Personal"} · ${periods[period]} " +
            "(${from.format(java.time.format.DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))} – " +
            "${to.minusDays(1).format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))})"
        return Report(head, lines, csv.toString())
    }

    // Sum expenses by a key and add the groups, largest first, as report lines.
    private fun group(
        spent: List<Expense>,
        out: MutableList<Pair<String, List<Pair<String, String>>>>,
        cur: String, what: String, key: (Expense) -> String,
    ) {
        // Each key maps to its summed amount. sortedByDescending is stable, so equal totals keep
        // groupBy's order.
        val groups = spent.groupBy(key).mapValues { it.value.sumOf { e -> e.amount } }
        val top = groups.entries.sortedByDescending { it.value }
        if (top.isNotEmpty()) {
            // An empty list adds no section, so update never draws a heading without rows.
            out += what to top.map { it.key to Fmt.money(it.value, cur) }
        }
    }

    /**
     * Wraps the value in quotes and doubles inner quotes, so a"b becomes "a""b". Commas and line
     * breaks then stay inside the field.
     */
    private fun quote(s: String) = "\"" + s.replace("\"", "\"\"") + "\""

    override fun update() {
        val t = ts
        // A signature of the period and the hash codes of the team's expense, event and task maps
        // and the phone's own expenses and tasks. When it matches the last one, the page is left as
        // it is.
        val s = "$period|${t.expenses.hashCode()}|${t.events.hashCode()}|${t.tasks.hashCode()}|" +
            "${Store.current.expenses.hashCode()}|${Store.current.tasks.hashCode()}"
        if (s == sig) return
        sig = s
        // The whole page is rebuilt from scratch, so old views must go first.
        content.removeAllViews()

        // Segmented picker for the period.
        content.put(
            FrameLayout(act).also {
                it.addView(
                    act.segments(periods, period) {
                        period = it
                        // Clears the signature so the update call below rebuilds even though no
                        // data changed.
                        sig = ""
                        update()
                    },
                )
            },
        )

        val report = build()
        content.put(act.text(report.title, T.SMALL, C.mist), top = act.dp(10))

        for ((i, line) in report.lines.withIndex()) {
            val (head, rows) = line
            content.put(act.sectionTitle(head))
            // Bars make a breakdown readable at a glance, scaled to the
            // biggest group in that section.
            val values = rows.mapNotNull { it.second.replace(Regex("[^0-9.]"), "").toDoubleOrNull() }
            // Values are parsed by removing everything except digits and dots, so "1,234.50" reads
            // as 1234.5. Rows that do not parse are left out of the maximum.
            val biggest = values.maxOrNull() ?: 0.0
            // Only the sections named by group start with "By ", so only breakdowns get bars.
            val isGroup = head.startsWith("By ")
            for ((j, kv) in rows.withIndex()) {
                val r = act.row()
                r.put(act.text(kv.first, T.BODY, maxLines = 1), 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                r.put(act.text(
                    kv.second,
                    if (i == 0 && j == 0) T.READOUT_S else T.BODY_STRONG,
                ), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, start = act.dp(10))
                content.put(r, top = act.dp(8))
                if (isGroup && biggest > 0) {
                    // The bar fills by value over the biggest: 250 against 1000 gives 0.25. Only
                    // the first row is lit, and it is the largest because group sorts descending.
                    val v = kv.second.replace(Regex("[^0-9.]"), "").toDoubleOrNull() ?: 0.0
                    content.put(
                        Bar(act, (v / biggest).toFloat(), lit = j == 0),
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = act.dp(6),
                    )
                }
            }
        }

        // The hand-off: two ways out, both through the share sheet, both
        // produced on this phone.
        val bar = act.row()
        // Both lambdas capture this report, so the file is written when the button is tapped, from
        // the data shown.
        bar.put(
            act.primaryButton("Export PDF") { share(pdf(report), "application/pdf") },
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, end = act.dp(8),
        )
        bar.put(
            act.quietButton("Export CSV") { share(csvFile(report), "text/csv") },
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        content.put(bar, top = act.dp(24))
        content.put(act.text("Files are made on your phone. You choose who to share them with.", T.SMALL, C.mist), top = act.dp(8))
    }

    // ---- files --------------------------------------------------------

    private fun dir(): File = File(act.cacheDir, "exports").also { it.mkdirs() }

    /**
     * Same-day exports share a file name, so a later export replaces the earlier file of the same
     * type.
     */
    private fun stamp(): String = java.time.LocalDate.now().toString()

    private fun csvFile(r: Report): File =
        File(dir(), "Helm-report-${stamp()}.csv").also { it.writeText(r.csv) }

    private fun pdf(r: Report): File {
        val doc = android.graphics.pdf.PdfDocument()
        // Pages are 595 by 842 points. Every later x and y coordinate assumes this size.
        val page = android.graphics.pdf.PdfDocument.PageInfo.Builder(595, 842, 1).create() // A4 in points
        var pg = doc.startPage(page)
        var c = pg.canvas
        var y = 60f

        fun paint(size: Float, color: Int, bold: Boolean) =
            android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size
                typeface = if (bold) Fonts.semibold else Fonts.regular
                this.color = color
            }

        val head = paint(18f, C.abyss, true)
        val sub = paint(13f, C.abyss, true)
        val body = paint(11f, C.rigging, false)
        val accent = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = C.lamp }

        fun newPage() {
            doc.finishPage(pg)
            // finishPage has already counted the old page, so pages.size + 1 numbers the new one
            // in sequence.
            pg = doc.startPage(android.graphics.pdf.PdfDocument.PageInfo.Builder(595, 842, doc.pages.size + 1).create())
            c = pg.canvas
            y = 60f
        }

        // Keeps a 50-point bottom margin. At y = 780, ensure(16) reaches 796, which is at least
        // 792, so a new page starts.
        fun ensure(h: Float) { if (y + h >= 842 - 50) newPage() }

        // The accent mark and heading are drawn only on the first page.
        c.drawRect(40f, 40f, 46f, 66f, accent)
        c.drawText("Helm report", 54f, 58f, head)
        y = 84f
        c.drawText(r.title, 54f, y, body); y += 28f

        for ((heading, rows) in r.lines) {
            ensure(40f)
            c.drawText(heading, 40f, y, sub); y += 18f
            for ((k, v) in rows) {
                ensure(16f)
                c.drawText(k, 48f, y, body)
                // Right-aligns each value so it ends 40 points from the right edge.
                c.drawText(v, 595 - 40f - body.measureText(v), y, body)
                y += 16f
            }
            y += 12f
        }
        // The footer sits at a fixed y of 802 on the last page. ensure only decides whether that
        // is a fresh page.
        ensure(20f)
        c.drawText(
            "Generated on the phone by Helm, ${java.time.LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a", Locale.ENGLISH))}",
            40f, 842 - 40f, body,
        )

        // The last page must be finished before writeTo, and the document is closed only after it
        // has been written.
        doc.finishPage(pg)
        val file = File(dir(), "Helm-report-${stamp()}.pdf")
        file.outputStream().use { doc.writeTo(it) }
        doc.close()
        return file
    }

    private fun share(f: File, mime: String) {
        val uri = ExportProvider.uriFor(f)
        // The read-permission flag lets the receiving app open the URI from ExportProvider.uriFor.
        val send = Intent(Intent.ACTION_SEND).setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A chooser shows the share sheet every time instead of reusing a default app.
        act.startActivity(Intent.createChooser(send, "Share report"))
    }
}
