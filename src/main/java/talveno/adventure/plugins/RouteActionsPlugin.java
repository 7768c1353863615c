/*
 * Builds the Swing actions a user runs on the current adventure's routes and registers them with
 * the API: view, rename, delete, reorder, copy, reverse, GPX export and splitting at a point on
 * the elevation chart. Most actions look up the API's selected route or table row when they fire,
 * not when they are created, and pass the change to the Adventure, which holds the route list. The
 * GPX exports build the document with GPXWalk, write it as UTF-8 through Guava's Files.asCharSink
 * and report an IOException through api.notifyError.
 */
package talveno.adventure.plugins;

import com.google.common.io.Files;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import talveno.adventure.API;
import talveno.adventure.Adventure;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.ChangeHistory;
import talveno.adventure.GPXWalk;
import talveno.adventure.Route;
import talveno.adventure.WalkCompiler;
import talveno.adventure.client.RoutePosition;
import talveno.adventure.sections.Section;
import talveno.adventure.sections.SectionGenerator;
import talveno.osm.Street;
import talveno.osm.Walk;

public class RouteActionsPlugin implements AdventurePlugin {

	public void registerPlugin(final API api)
	{
		api.addRouteAction(getZoomToRouteAction(api));
		api.addRouteAction(getRenameRouteAction(api));
		api.addRouteAction(getDeleteRouteAction(api));
		api.addRouteAction(getMoveRouteUpAction(api));
		api.addRouteAction(getMoveRouteDownAction(api));
		api.addRouteAction(getCopyRouteAction(api));
		api.addRouteAction(getReverseRouteAction(api));
		api.addRouteAction(getSaveAsGpxAction(api));
		api.addRouteAction(getSaveAllAsGpxFileAction(api));
		api.addRouteAction(getSaveAllAsGpxFilesAction(api));
		api.addRouteAction(getDeleteAllRoutesAction(api));
		// The split action goes on the elevation chart's popup menu because it needs the route
		// position under the mouse in that chart.
		api.addElevationChartPopupMenuAction(getSplitRouteAction(api));

		api.getRouteTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Only a double click scrolls the map to the selected route; single clicks do
				// nothing here.
				if (e.getClickCount() == 2)
					api.scrollToRoute(api.getSelectedRoute());
			}
		});
	}

	private Action getSplitRouteAction(final API api)
	{
		return new AbstractAction("Split Route") {
			public void actionPerformed(ActionEvent e) {
				// The original route is not removed; two new routes named "<name> #1" and "<name>
				// #2" are added beside it.
				Route originalRoute = api.getSelectedRoute();
				RoutePosition routePosition = api.getRouteSummaryPanel().getMousedOverRoutePosition();
				List<Street> originalEdgeList = originalRoute.getWalkCompiler().getWalk().getEdgeList();
				// The cut is at the moused-over edge index, and that edge starts the second route.
				// subList returns views of the original edge list, not copies. An index of 0 gives
				// an empty first list; an index equal to the size gives an empty second list. An
				// empty half is not added, since a route needs at least one street.
				List<Street> firstRouteEdges = originalEdgeList.subList(0, routePosition.getEdgeIndex());
				// With 10 edges and an edge index of 4, the first route gets edges 0 to 3 and the
				// second gets edges 4 to 9.
				List<Street> secondRouteEdges = originalEdgeList.subList(routePosition.getEdgeIndex(), originalEdgeList.size());
				addNewRoute(api.getAdventure(), firstRouteEdges, originalRoute.getName() + " #1");
				addNewRoute(api.getAdventure(), secondRouteEdges, originalRoute.getName() + " #2");
			}
		};
	}

	private void addNewRoute(Adventure adventure, List<Street> routeEdges, String routeName) {
		if (routeEdges.isEmpty()) return;
		Walk walk = new Walk(adventure.getOsmGraph(), routeEdges, null, 0);
		// Each new route gets its own ChangeHistory on the adventure's OSM graph instead of
		// sharing the original route's.
		WalkCompiler walkCompiler = new WalkCompiler(adventure.getStreetMap(), adventure, walk, new ChangeHistory(adventure.getOsmGraph()));
		adventure.addNewRoute(walkCompiler, routeName);
	}


	private Action getDeleteAllRoutesAction(final API api)
	{
		return new AbstractAction("Delete All Routes") {
			public void actionPerformed(ActionEvent e) {
				String[] options = new String[]{"OK", "Cancel"};
				// Cancel (options[1]) is the initially selected button here, whereas the
				// single-route delete starts on OK.
				int check = JOptionPane.showOptionDialog(api.getTopLevelWindow(), "Delete ALL Routes. Are you sure?",
						"Delete ALL Routes",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
						null, options, options[1]);
				// showOptionDialog returns the index of the pressed button, so 0 means OK; closing
				// the dialog returns -1 and deletes nothing.
				if (check == 0)
				{
					// Routes are removed from a copy of the list, working from the last route to
					// the first.
					List<Route> reverseRoutes = new ArrayList<>(api.getAdventure().getRoutes());
					Collections.reverse(reverseRoutes);
					for (Route route : reverseRoutes)
					{
						api.getAdventure().removeRoute(route);
					}
					// A fresh "New Route" is added after clearing, so the adventure does not end
					// up with no routes.
					api.getAdventure().addNewRoute("New Route");
				}
			}
		};
	}

	private Action getMoveRouteUpAction(final API api)
	{
		return new AbstractAction("Move Up") {
			public void actionPerformed(ActionEvent e) {
				// The target row is taken from the selection before the move; on row 0 it is -1,
				// so the selection is left as it is.
				int newIndex = api.getRouteTable().getSelectedRow() - 1;
				api.getAdventure().moveRouteUp(api.getSelectedRoute());
				if (newIndex >= 0)
				{
					api.getRouteTable().selectRow(newIndex);
				}
			}
		};
	}

	private Action getMoveRouteDownAction(final API api)
	{
		return new AbstractAction("Move Down") {
			public void actionPerformed(ActionEvent e) {
				// On the last row the target equals the route count, which fails the check below,
				// so the selection is not changed.
				int newIndex = api.getRouteTable().getSelectedRow() + 1;
				api.getAdventure().moveRouteDown(api.getSelectedRoute());
				if (newIndex < api.getAdventure().getRoutes().size())
				{
					api.getRouteTable().selectRow(newIndex);
				}
			}
		};
	}

	/**
	 * Generates sections from all locations of the selected route's walk, using the precise
	 * elevation service, and prints each one to standard output.
	 */
	private Action getCreateSectionsAction(final API api)
	{
		return new AbstractAction("Generate Sections") {
			public void actionPerformed(ActionEvent e) {
				SectionGenerator sectionGenerator = new SectionGenerator(api.getElevationServicePrecise());
				List<Section> sections = sectionGenerator.getSections(api.getSelectedRoute().getWalkCompiler().getWalk().getAllLocations());
				for (Section section : sections)
				{
					System.out.println(section);
				}
			}
		};
	}

	private Action getRenameRouteAction(final API api)
	{
		return new AbstractAction("Rename Route") {
			public void actionPerformed(ActionEvent e) {
				api.getRouteTable().editRouteName();
			}
		};
	}

	private Action getSaveAllAsGpxFilesAction(final API api)
	{
		return new AbstractAction("Save All Routes as GPX files...") {
			public void actionPerformed(ActionEvent e) {
				File saveFolder;
				JFileChooser chooser = API.createFileChooser(api.getUserPreferencesService().getSaveFolder());
				chooser.setDialogTitle("Choose Folder to save Routes as GPX");
				chooser.setApproveButtonText("Save");
				// Directory-only mode makes the chosen file the target folder, which is also
				// remembered as the save folder.
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setSelectedFile(new File(api.getUserPreferencesService().getSaveFolder(), api.getSelectedRoute().getName() + ".gpx"));
				if (chooser.showOpenDialog(api.getTopLevelWindow()) != JFileChooser.APPROVE_OPTION) return;
				saveFolder = chooser.getSelectedFile();
				api.getUserPreferencesService().setSaveFolder(saveFolder);
				for (Route route: api.getAdventure().getRoutes())
				{
					WalkCompiler walkCompiler = route.getWalkCompiler();
					// Routes with no compiler or no walk are skipped without a message.
					if (walkCompiler == null || walkCompiler.getWalk() == null) continue;
					// An empty location list is passed, so these per-route files carry no loaded
					// coordinates, unlike the single-route export.
					GPXWalk gpxWalk = GPXWalk.getGPXWalk(route, Collections.emptyList(), api.getElevationServicePrecise());
					try {
						// Each file is named after its route, so two routes with the same name
						// write to the same file and the later one wins.
						Files.asCharSink(new File(saveFolder, route.getName() + ".gpx"), StandardCharsets.UTF_8).write(gpxWalk.toString());
					} catch (IOException e1) {
						api.notifyError(e1);
						// The first failed write stops the loop; files already written stay on
						// disk.
						break;
					}
				}
			}
		};
	}

	private Action getSaveAllAsGpxFileAction(final API api)
	{
		return new AbstractAction("Save All Routes as GPX file...") {
			public void actionPerformed(ActionEvent e) {
				// The GPX holds every route plus the loaded coordinates and is built before the
				// dialog opens, even if the user then cancels.
				GPXWalk gpxWalk = GPXWalk.getGPXWalk(api.getAdventure().getRoutes(), api.getCoordinateLoaderPlugin().getLocations(), api.getElevationServicePrecise());
				File saveFile = chooseSaveFile(api, "Save Routes as GPX");
				if (saveFile != null)
				{
					try {
						Files.asCharSink(saveFile, StandardCharsets.UTF_8).write(gpxWalk.toString());
					} catch (IOException e1) {
						api.notifyError(e1);
					}
				}
			}
		};
	}

	private Action getZoomToRouteAction(final API api)
	{
		return new AbstractAction("View Route") {
			public void actionPerformed(ActionEvent e) {
				api.scrollToRoute(api.getSelectedRoute());
			}
		};
	}

	private Action getReverseRouteAction(final API api)
	{
		return new AbstractAction("Create Reverse of Route") {
			public void actionPerformed(ActionEvent e) {
				Route selectedRoute = api.getSelectedRoute();
				api.getAdventure().addReverseRoute(selectedRoute);
			}
		};
	}

	private Action getCopyRouteAction(final API api)
	{
		return new AbstractAction("Create Copy of Route") {
			public void actionPerformed(ActionEvent e) {
				Route selectedRoute = api.getSelectedRoute();
				api.getAdventure().addRouteCopy(selectedRoute);
			}
		};
	}

	private Action getDeleteRouteAction(final API api)
	{
		return new AbstractAction("Delete Route") {
			public void actionPerformed(ActionEvent e) {
				Route selectedRoute = api.getSelectedRoute();
				String[] options = new String[]{"OK", "Cancel"};
				int check = JOptionPane.showOptionDialog(api.getTopLevelWindow(), "Delete Route \"" + selectedRoute.getName() + "\". Are you sure?",
						"Delete Route",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
						null, options, options[0]);
				if (check == 0)
				{
					// The row is read before removal so that the same position can be selected
					// again afterwards.
					int rowIndex = api.getRouteTable().getSelectedRow();
					api.getAdventure().removeRoute(selectedRoute);
					// With 3 routes and row 2 deleted, 2 remain and min(2, 1) selects row 1;
					// deleting the last remaining route gives -1.
					api.getRouteTable().selectRow(Math.min(rowIndex, api.getAdventure().getRoutes().size()-1));
				}
			}
		};
	}

	private Action getSaveAsGpxAction(final API api)
	{
		return new AbstractAction("Save as GPX") {
			public void actionPerformed(ActionEvent e) {
				Route selectedRoute = api.getSelectedRoute();
				WalkCompiler walkCompiler = selectedRoute.getWalkCompiler();
				// A route with no compiled walk has nothing to export, so no dialog is shown.
				if (walkCompiler == null || walkCompiler.getWalk() == null) return;
				GPXWalk gpxWalk = GPXWalk.getGPXWalk(selectedRoute, api.getCoordinateLoaderPlugin().getLocations(), api.getElevationServicePrecise());
				File saveFile = chooseSaveFile(api, "Save Route as GPX");
				if (saveFile != null) {
					try {
						Files.asCharSink(saveFile, StandardCharsets.UTF_8).write(gpxWalk.toString());
					} catch (IOException e1) {
						api.notifyError(e1);
					}
				}
			}
		};
	}

	/**
	 * Returns the chosen file, or null if the dialog is not approved; on approval the file's
	 * parent folder becomes the save folder.
	 */
	private static File chooseSaveFile(API api, String dialogTitle) {
		File saveFile = null;
		JFileChooser chooser = API.createFileChooser(api.getUserPreferencesService().getSaveFolder());
		chooser.setDialogTitle(dialogTitle);
		chooser.setApproveButtonText("Save");
		chooser.setSelectedFile(new File(api.getUserPreferencesService().getSaveFolder(), api.getSelectedRoute().getName() + ".gpx"));
		// An open dialog is used with its approve button relabelled "Save", so it asks no
		// overwrite question.
		if (chooser.showOpenDialog(api.getTopLevelWindow())==JFileChooser.APPROVE_OPTION)
		{
			saveFile = chooser.getSelectedFile();
			api.getUserPreferencesService().setSaveFolder(saveFile.getParentFile());
		}
		return saveFile;
	}

}
