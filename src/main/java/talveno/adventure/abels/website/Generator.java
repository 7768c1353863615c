/*
 * Builds a static mountain website from a source folder. The constructor loads the mountain CSV
 * and the per-mountain page template. generateWebsite first renders a shared mountain table into
 * mountainListHtml. It then writes one page per mountain, the list page, the map page and a CSV
 * export. writeFile and writeMountainMapPage both insert that shared table, so they must run after
 * it is built.
 */
package talveno.adventure.abels.website;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import talveno.adventure.abels.Util;

public class Generator {

    /**
     * The order of this list, as read from the CSV, sets the row order of every table and of the
     * exported CSV.
     */
    private List<Mountain> mountains;
    /**
     * Stays null until generateWebsite assigns it; String.replace throws NullPointerException for
     * a null replacement.
     */
    private String mountainListHtml;
    private String pageTemplate;
    private File sourceFolder;

    public Generator(File sourceFolder) throws IOException {
        this.sourceFolder = sourceFolder;
        // The source folder must contain SydneyAbels.csv and mountainTemplate.html, or
        // construction fails with an IOException.
        this.mountains = new MountainListReader().readMountains(new File(sourceFolder,"SydneyAbels.csv"));
        this.pageTemplate = Files.readString(new File(sourceFolder,"mountainTemplate.html").toPath());

    }

    public void generateWebsite(File outputFolder) throws IOException {
        // This must come before the loop, because each page written inside the loop embeds this
        // table.
        this.mountainListHtml =  generateMountainListTable();

        for (Mountain mountain: mountains) {
            String directionsText = readDirectionsText(mountain);
            writeFile(outputFolder, mountain, directionsText);
        }

        writeMountainListPage(mountains, new File(outputFolder, "mountainList.html"));
        writeMountainMapPage(new File(outputFolder, "mountainMap.html"));
        writeCsv(mountains, new File(outputFolder, "MountainsOfSydney.csv"));
    }

    /**
     * Writes 16 columns in the header's order. Values are appended unquoted, so the columns line
     * up with the header only when no value contains a comma. Unset string fields are written as
     * the text "null".
     */
    private void writeCsv(List<Mountain> mountains, File outputFile) throws IOException {

        StringBuilder build = new StringBuilder();
        String linesep = System.lineSeparator();
        char sep = ',';
        build.append("Lat,Lon,Name,Elevation,Prominence,Gradient,Isolation (km),Distance from Sydney,Region,Land Ownership,Land Name,Access Method,Score,Points,Rank,Geology").append(linesep);
        for (Mountain mountain: mountains) {

            build.append(mountain.getLatitude()).append(sep);
            build.append(mountain.getLongitude()).append(sep);
            build.append(mountain.getName()).append(sep);
            build.append(mountain.getElevation()).append(sep);
            build.append(mountain.getProminence()).append(sep);
            build.append(mountain.getGradient()).append(sep);
            build.append(mountain.getIsolation()).append(sep);
            build.append(mountain.getDistanceFromSydney()).append(sep);
            build.append(mountain.getRegion()).append(sep);
            build.append(mountain.getOwnership()).append(sep);
            build.append(mountain.getLandName()).append(sep);
            build.append(mountain.getAccessMethod()).append(sep);
            build.append(mountain.getScore()).append(sep);
            build.append(mountain.getPoints()).append(sep);
            build.append(mountain.getRank()).append(sep);
            build.append(mountain.getGeology());

            build.append(linesep);
        }

        Files.writeString(outputFile.toPath(), build);
    }

    private void writeMountainMapPage(File outputFile) throws IOException {
        // Reads mapTemplate.html on each call rather than holding it like pageTemplate, and
        // replaces every {mountainList} with the shared table.
        String templateText = Files.readString(new File(sourceFolder,"mapTemplate.html").toPath());
        templateText = templateText.replace("{mountainList}", this.mountainListHtml);
        Files.writeString(outputFile.toPath(), templateText);
    }

    /**
     * Looks in text/ for a file named after the mountain. A missing file yields "", which leaves
     * the page's {mainText} empty.
     */
    private String readDirectionsText(Mountain mountain) throws IOException {
        File directionsFolder = new File(sourceFolder, "text");
        File directionsFile = new File(directionsFolder, mountain.getName() + ".txt");
        if (directionsFile.exists()) {
            return Files.readString(directionsFile.toPath());
        } else {
            return "";
        }
    }

    /**
     * The page starts with mountainListTemplate.txt, which is expected to open the document, since
     * this method closes it with </body>. The 12 header cells match the 12 cells added per row.
     * The tablesorter class and id are left for the template's scripts to use.
     */
    private void writeMountainListPage(List<Mountain> mountains, File outputFile) throws IOException {

        StringBuilder builder = new StringBuilder();
        builder.append(getHeaderText());

        builder.append("<table id='mountainsListTable' class='tablesorter' style='font-size:12px;'>\n");
        builder.append("<thead><tr><th>Name</th><th>Lat</th><th>Lon</th><th>Elevation (m)</th><th>Prominence (m)</th><th>Distance</th><th>Region</th><th>Land Ownership</th><th>Land Name</th><th>Access Method</th><th>Geology</th><th>Points</th></tr></thead>\n");
        builder.append("<tbody>\n");

        for (Mountain mountain: mountains) {
            builder.append("<tr>");
            // The link target is the same file name that writeFile produces, the mountain name
            // plus ".html".
            addCell(builder, "<a href='" + mountain.getName() + ".html'>" + mountain.getName() + "</a>");
            addCell(builder, mountain.getLatitude());
            addCell(builder, mountain.getLongitude());
            addCell(builder, "<center>" + mountain.getElevation() + "</center>");
            addCell(builder, "<center>" + mountain.getProminence() + "</center>");
            addCell(builder, mountain.getDistance());
            addCell(builder, mountain.getRegion());
            addCell(builder, mountain.getOwnership());
            addCell(builder, mountain.getLandName());
            addCell(builder, mountain.getAccessMethod());
            addCell(builder, mountain.getGeology());
            addCell(builder, String.valueOf(mountain.getPoints()));
            builder.append("</tr>\n");
        }

        builder.append("</tbody></table></body>");

        Files.writeString(outputFile.toPath(), builder);
    }

    private String getHeaderText() throws IOException {
        return Files.readString(new File(sourceFolder,"mountainListTemplate.txt").toPath());

    }

    /**
     * Inserts the value without HTML escaping; a null value is written as "null".
     */
    private void addCell(StringBuilder builder, String value) {
        builder.append("<td>").append(value).append("</td>");
    }

    /**
     * Each replace substitutes every occurrence of its placeholder. {mountainName} receives the
     * literal text "null" when the mountain has no GPX, for example "Mount X" with GPX and "null"
     * without. Image and video paths are derived from the name under pictures/ and animations/.
     */
    private void writeFile(File outputFolder, Mountain mountain, String directionsText) throws IOException {
        String page = pageTemplate.replace("{title}", mountain.getName() + " (Mountains of Sydney)");
        page = page.replace("{headertext}", mountain.getName());
        page = page.replace("{mountainList}", this.mountainListHtml);
        page = page.replace("{mountainName}", mountain.isHasGPX() ? mountain.getName() : "null");
        page = page.replace("{elevation}", mountain.getElevation() + " metres");
        page = page.replace("{prominence}", mountain.getProminence() + " metres");
        page = page.replace("{latitude}", mountain.getLatitude());
        page = page.replace("{longitude}", mountain.getLongitude());
        page = page.replace("{location}", mountain.getLatitude() + ", " + mountain.getLongitude());
        page = page.replace("{elevation}", Integer.toString(mountain.getElevation()));
        page = page.replace("{points}", Integer.toString(mountain.getPoints()));
        page = page.replace("{region}", mountain.getRegion());
        page = page.replace("{imageSource}", "pictures/" + mountain.getName() + ".jpg");
        page = page.replace("{videoSource}", "animations/" + mountain.getName() + ".mp4");
        page = page.replace("{mainText}", directionsText);
        // Without GPX the placeholder is removed entirely, leaving no link.
        String gpxLink = mountain.isHasGPX() ? "<p><a id='gpxLink' href=\"gpx/" + mountain.getName() + ".gpx\" download target=\"_blank\">Download GPX file</a></p>" : "";
        page = page.replace("{gpxLink}", gpxLink);

        File outputFile = new File(outputFolder, mountain.getName() + ".html");
        Files.writeString(outputFile.toPath(), page);
    }

    /**
     * Builds the compact table embedded in every mountain page and the map page. Names without GPX
     * get a trailing " *", so "Foo" with no GPX shows as "Foo *".
     */
    private String generateMountainListTable() {
        StringBuilder stringBuilder = new StringBuilder();
        String newLine = System.lineSeparator();
        stringBuilder.append("<table style=\"table-layout:fixed; font-size:11px; width: 100%;\">").append(newLine);
        stringBuilder.append("<thead><tr><th style=\"width: 150px;\">Name</th><th style=\"width: 75px;\">Elevation (metres)</th><th style=\"width: 75px;\">Prominence (metres)</th><th style=\"width: 75px;\">Points</th></tr></thead>").append(newLine);
        stringBuilder.append("<tbody>").append(newLine);
        for (Mountain mountain: mountains) {
            stringBuilder.append("<tr>");
            stringBuilder.append("<td><a href=\"" + mountain.getName() + ".html\">" + mountain.getName() + (mountain.isHasGPX() ? "" : " *") +  "</a></td>");
            stringBuilder.append("<td><center>" + mountain.getElevation() + "</center></td>");
            stringBuilder.append("<td><center>" + mountain.getProminence() + "</center></td>");
            stringBuilder.append("<td><center>" + mountain.getPoints() + "</center></td>");
            stringBuilder.append("</tr>");
            stringBuilder.append(newLine);
        }
        stringBuilder.append("</tbody></table>").append(newLine);

        return stringBuilder.toString();
    }

    /**
     * Both folders are resolved under the DROPBOX_ROOT environment variable. An IOException is
     * printed, but the IllegalStateException for an unset variable is not caught.
     */
    public static void main(String[] args) {
        try {
            Generator generator = new Generator(new File(Util.getDropboxRootFolder(),"projects/Website/mountainsofsydney2/source"));
            generator.generateWebsite(new File(Util.getDropboxRootFolder(),"projects/Website/mountainsofsydney2/output"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
