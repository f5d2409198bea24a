/*
 * Converts simple markdown into PDF bytes in two passes that share one block list. The first pass
 * classifies each trimmed line as heading, rule, table row, list item or paragraph text, merging
 * consecutive text lines into one paragraph. The second pass lays each block out with
 * `StaticLayout` and draws it one line at a time, starting a new A4 page whenever the next line
 * would cross the bottom margin. There is always at least one page, so empty input gives one blank
 * page.
 */
package app.myagent.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Minimal markdown -> PDF using only Android's platform PdfDocument. Text is
// laid out with StaticLayout, which shapes Arabic-script letters and orders
// mixed-direction lines correctly — Canvas.drawText alone does neither.
final class PdfMaker {

    /**
     * With 50-point margins the usable body is 495 points wide and runs from y=50 to y=792.
     */
    private static final int PAGE_W = 595;   // A4 @ 72 dpi (points)
    private static final int PAGE_H = 842;
    private static final int MARGIN = 50;

    private PdfMaker() {}

    /**
     * A non-empty title becomes a leading h1 block; null markdown is treated as empty.
     */
    static byte[] make(String title, String md) throws Exception {
        // A block is {tag, text}: tag is one of "h1","h2","h3","li","p","hr","tr".
        List<String[]> blocks = new ArrayList<String[]>();
        if (title != null && !title.isEmpty()) blocks.add(new String[]{"h1", title});

        StringBuilder para = new StringBuilder();
        // One to three '#' then whitespace; "#### x" does not match and is kept as paragraph text.
        // "## Setup" becomes {"h2", "Setup"}.
        Pattern hq = Pattern.compile("^(#{1,3})\\s+(.*)$");
        // A bullet (-, *, •) or a number with '.' or ')' followed by whitespace; "2) buy milk"
        // keeps "2)", while every bullet becomes "•".
        Pattern li = Pattern.compile("^([-*•]|\\d+[.)])\\s+(.*)$");

        String content = md == null ? "" : md.replace("\r\n", "\n");
        // The -1 limit keeps trailing empty lines, and each one ends the current paragraph.
        String[] lines = content.split("\n", -1);
        // Checks run in order: blank, heading, rule, table row, list item; anything else is
        // appended to the paragraph with a single space.
        for (String raw : lines) {
            String ln = raw.trim();
            Matcher mh = hq.matcher(ln);
            Matcher ml = li.matcher(ln);
            if (ln.isEmpty()) { flush(blocks, para); }
            else if (mh.matches()) {
                flush(blocks, para);
                blocks.add(new String[]{ "h" + mh.group(1).length(), mh.group(2) });
            } else if (ln.matches("^(-{3,}|\\*{3,})$")) {
                flush(blocks, para);
                blocks.add(new String[]{ "hr", "" });
            } else if (ln.matches("^\\|.*\\|$")) {
                // Markdown table row: the cells are joined onto one line by a
                // wide gap, and the |---| separator row is dropped.
                flush(blocks, para);
                // A row made only of whitespace, colons, hyphens and pipes, such as "|---|:--:|",
                // is the header separator and produces no block.
                if (ln.matches("^\\|[\\s:\\-|]+\\|$")) continue; // separator row
                String inner = ln.replaceAll("^\\||\\|$", "");
                // "| a | b |" becomes " a | b " and then "a    b".
                String cells = inner.replaceAll("\\s*\\|\\s*", "    ").trim();
                blocks.add(new String[]{ "tr", cells });
            } else if (ml.matches()) {
                flush(blocks, para);
                String mark = ml.group(1);
                blocks.add(new String[]{ "li",
                    (Character.isDigit(mark.charAt(0)) ? mark : "•") + " " + ml.group(2) });
            } else {
                if (para.length() > 0) para.append(' ');
                para.append(ln);
            }
        }
        flush(blocks, para);

        PdfDocument doc = new PdfDocument();
        int pageNo = 1;
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create();
        PdfDocument.Page page = doc.startPage(pi);
        Canvas canvas = page.getCanvas();
        // `y` is the top of the next line in page coordinates.
        float y = MARGIN;
        int bodyW = PAGE_W - MARGIN * 2;

        Paint rule = new Paint();
        rule.setColor(0xFFBBBBBB);
        rule.setStrokeWidth(0.8f);

        for (String[] blk : blocks) {
            String tag = blk[0];
            if ("hr".equals(tag)) {
                canvas.drawLine(MARGIN, y + 8, PAGE_W - MARGIN, y + 8, rule);
                y += 16;
                continue;
            }
            // "hr" also starts with "h" but has already been handled above, so only h1 to h3 are
            // bold.
            boolean head = tag.startsWith("h");
            // Cell rows are short aligned values: keep them small so a wide
            // table fits in the band instead of wrapping one cell per line.
            float size = "h1".equals(tag) ? 20f : "h2".equals(tag) ? 16f
                       : "h3".equals(tag) ? 13f : "tr".equals(tag) ? 10f : 11f;
            TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(0xFF000000);
            tp.setTextSize(size);
            if (head) tp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            // Only "**" and backticks are removed; single '*' or '_' emphasis stays in the text.
            String text = blk[1].replace("**", "").replace("`", "");
            // List items are indented 14 points, which narrows their layout width to 481.
            int indent = "li".equals(tag) ? 14 : 0;
            int width = bodyW - indent;

            final StaticLayout layout;
            // `Builder` needs API 23; FIRSTSTRONG_LTR takes each paragraph's direction from its
            // first strong character and falls back to LTR.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                layout = StaticLayout.Builder.obtain(text, 0, text.length(), tp, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                    .setLineSpacing(0f, 1.25f)
                    .build();
            } else {
                @SuppressWarnings("deprecation")
                StaticLayout sl = new StaticLayout(text, tp, width,
                    Layout.Alignment.ALIGN_NORMAL, 1.25f, 0f, false);
                layout = sl;
            }

            // Headings get extra space above them, 40% of their size, for example 8 points for an
            // h1.
            if (head) y += size * 0.4f;
            for (int i = 0; i < layout.getLineCount(); i++) {
                float lh = layout.getLineBottom(i) - layout.getLineTop(i);
                // A line whose bottom would pass 792 moves to a fresh page, and `y` resets to the
                // top margin.
                if (y + lh > PAGE_H - MARGIN) {
                    doc.finishPage(page);
                    page = doc.startPage(
                        new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, ++pageNo).create());
                    canvas = page.getCanvas();
                    y = MARGIN;
                }
                canvas.save();
                // RTL lines start at the plain margin; only LTR lines take the
                // list indent.
                float startX = layout.getParagraphDirection(i) == Layout.DIR_RIGHT_TO_LEFT
                    ? MARGIN : MARGIN + indent;
                // Shifting by the line's top inside the layout puts that line's top exactly at
                // `y`.
                canvas.translate(startX, y - layout.getLineTop(i));
                // Clip to this single line so the lines of one layout can be
                // placed one by one, across page breaks.
                canvas.clipRect(0, layout.getLineTop(i), width + indent,
                    layout.getLineBottom(i));
                layout.draw(canvas);
                // `restore` undoes this line's translate and clip before the next line.
                canvas.restore();
                y += lh;
            }
            // Gap after each block is 35% of its size, for example 3.85 points after body text.
            y += size * 0.35f;
        }

        // The page still open, possibly the first and only one, must be finished before writing.
        doc.finishPage(page);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.writeTo(out);
        doc.close();
        return out.toByteArray();
    }

    private static void flush(List<String[]> blocks, StringBuilder para) {
        // Emits the buffered paragraph and clears the buffer; an empty buffer adds nothing, so
        // repeated blank lines create no blocks.
        if (para.length() > 0) { blocks.add(new String[]{ "p", para.toString() }); para.setLength(0); }
    }
}
