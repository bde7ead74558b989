/*
 * Builds the list of rooms from XML and image files in the app's assets. getRooms reads the folder
 * names listed in the main canvas XML, then for each name looks under deco/<name>/ for German and
 * English info files, a background image and a mask_info.xml. parse opens one of three readers by
 * type code and always closes the stream it gets, and skip steps over elements a reader does not
 * handle. An XML or IO error ends the whole loop, and the rooms built up to then are returned.
 */
package com.quameno.view.roomPreview;

import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoomParser {
	/**
	 * A null namespace makes parser.require ignore the namespace, so only the element name is
	 * checked.
	 */
	private static final String ns = null;
	/**
	 * Path relative to the assets root, resolved by AssetManager.open.
	 */
	public String MAIN_XML = "deco/fixed_on_wall.canvas.xml";
	private AssetManager mAssetManager;
	private static ArrayList<Room> mRooms;

	public RoomParser(AssetManager aAssetManager) {
		mAssetManager = aAssetManager;
		mRooms = new ArrayList<Room>();
	}

	public List<Room> getRooms() {
		List<Room> result = new ArrayList<Room>();
		InputStream streamInfoDe;
		Room room = new Room();

		try {

			List mRoomsNameXml = this.parse(mAssetManager.open(MAIN_XML), 1);
			for (String name : (List<String>) mRoomsNameXml) {
				room = new Room();
				List itemNameXml;
				String xmlInfoDePath = "deco/" + name + "/info_de.xml";
				String xmlInfoEnPath = "deco/" + name + "/info_en.xml";
				String backgroundImagePath = "deco/" + name + "/background_img/original.jpg";
				String maskInfoPath = "deco/" + name + "/mask_info.xml";
				// get the German and English names
				if (assetExists(mAssetManager, xmlInfoDePath)) {
					streamInfoDe = mAssetManager.open(xmlInfoDePath);
					itemNameXml = this.parse(streamInfoDe, 2);
					if (itemNameXml != null) {
						// An info file must hold at least one name element: an empty list makes
						// get(0) throw IndexOutOfBoundsException, which neither catch below
						// handles.
						room.setNameDe((String) itemNameXml.get(0));
					}
				} else {
					Log.d("myParser", xmlInfoDePath + " does not exist.");
				}
				if (assetExists(mAssetManager, xmlInfoEnPath)) {
					streamInfoDe = mAssetManager.open(xmlInfoEnPath);
					itemNameXml = this.parse(streamInfoDe, 2);
					if (itemNameXml != null) {
						room.setNameEn((String) itemNameXml.get(0));
					}
				} else {
					Log.d("myParser", xmlInfoEnPath + " does not exist.");
				}

				// get mBackgroundImagePath
				if (assetExists(mAssetManager, backgroundImagePath)) {
					// The path is stored only if the image exists, otherwise it stays null.
					room.setBackgroundImagePath(backgroundImagePath);
				} 
				
				// get mask info
				if (assetExists(mAssetManager, maskInfoPath)) {
					// Type 3 always returns a list with exactly one MaskInfo, so get(0) below is
					// always present.
					itemNameXml = this.parse(mAssetManager.open(maskInfoPath), 3);
					Log.d("maskInfo", "size: " + itemNameXml.size());
									
					Log.d("maskInfo", "rectWidth: " + ((MaskInfo) itemNameXml.get(0)).getRealisticRectWidth());
					
					room.setMaskInfo(((MaskInfo) itemNameXml.get(0)));
				} else {
					Log.d("myParser", maskInfoPath + " does not exist.");
				}
				// The room is added even when some of its files were missing, leaving those names,
				// path or mask null.
				result.add(room);
			}

		} catch (XmlPullParserException e) {
			// Reached for the first failing room; it is dropped and no later names are read.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Type 1 reads mask names, 2 reads info names, 3 reads mask settings, and any other value
	 * returns null; the stream is closed in finally even when parsing throws, and nextTag moves to
	 * the root start tag that each reader requires.
	 */
	public List parse(InputStream in, int type) throws XmlPullParserException,
	IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			switch (type) {
			case 1:
				return readFeed(parser, "selection", "mask");
			case 2:
				return readFeed(parser, "info", "name");
			case 3:
				return readMaskInfoFeed(parser);
			default:
				return null;
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Requires the parser on prevTag's start tag and reads its direct children until its end tag;
	 * each currTag child with text adds that text, an empty currTag child adds nothing, and any
	 * other child is skipped with its whole subtree.
	 */
	private List<String> readFeed(XmlPullParser parser, String prevTag, String currTag) throws XmlPullParserException, IOException {
		List<String> roomsName = new ArrayList<String>();
		parser.require(XmlPullParser.START_TAG, ns, prevTag);

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals(currTag)) {
				if (parser.next() == XmlPullParser.TEXT) {
					String tempName = parser.getText();
					// Moves to the child's end tag, so the loop's next() continues among its
					// siblings.
					parser.nextTag();
					roomsName.add(tempName);
				} 
			} else {
				skip(parser);
			}
		}
		return roomsName;
	}

	/**
	 * Maps each known tag name to a case number and copies its attributes into one MaskInfo;
	 * unknown children are skipped, and a tag met twice overwrites the earlier values.
	 */
	private List readMaskInfoFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
		List result = new ArrayList();
		parser.require(XmlPullParser.START_TAG, ns, "mask_info");
		MaskInfo tmpMaskInfo = new MaskInfo();
		HashMap<String, Integer> tag = new HashMap<String, Integer>();
		tag.put("turns_with_orientation", 0);
		tag.put("show_turnover_in_preview", 1);
		tag.put("show_shadow_in_preview", 2);
		tag.put("realistic_rect", 3);
		tag.put("filters", 4);
		tag.put("decoration_in_ephoto_editor", 5);
		tag.put("decoration_in_ephoto_preview", 6);
		tag.put("decoration_in_ephoto_shopping_cart_thumbnail", 7);
		tag.put("decoration_in_eweb_editor", 8);
		tag.put("decoration_in_eweb_preview", 9);
		tag.put("aspectratio", 10);

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (tag.containsKey(name)) {
				switch (tag.get(name)) {
				// Boolean.parseBoolean returns false for a missing (null) attribute, so a present
				// tag without value sets the flag to false rather than leaving it null.
				case 0: try {
					tmpMaskInfo.setTurnsWithOrientation(Boolean.parseBoolean(parser.getAttributeValue(null, "value")));
				} catch (Exception e) {
					e.printStackTrace();
				};
				break;
				case 1: try {
					tmpMaskInfo.setShowTurnoverInPreview(Boolean.parseBoolean(parser.getAttributeValue(null, "value")));
				} catch (Exception e) {
					e.printStackTrace();
				};
				break;
				case 2: try {
					tmpMaskInfo.setShowShadowInPreview(Boolean.parseBoolean(parser.getAttributeValue(null, "value")));
				} catch (Exception e) {
					e.printStackTrace();
				};
				break;
				// Each block parses width or height, x and y before setting anything. A missing or
				// non-numeric value throws NumberFormatException, which is caught, so the whole
				// block is skipped and earlier values are kept.
				case 3: try {
					int tmpRealisticRectWidth = Integer.parseInt(parser.getAttributeValue(null, "width"));
					int tmpRealisticRectX = Integer.parseInt(parser.getAttributeValue(null, "x"));
					int tmpRealisticRectY = Integer.parseInt(parser.getAttributeValue(null, "y"));
					
					tmpMaskInfo.setRealisticRectWidth(tmpRealisticRectWidth);
					tmpMaskInfo.setRealisticRectX(tmpRealisticRectX);
					tmpMaskInfo.setRealisticRectY(tmpRealisticRectY);
				} catch (Exception e) {
					e.printStackTrace();
				};
				// Height is read in its own block, so <realistic_rect width="300" x="10" y="20"/>
				// sets width 300, x 10 and y 20 while height stays 0.
				try {
					int tmpRealisticRectHeight = Integer.parseInt(parser.getAttributeValue(null, "height"));
					int tmpRealisticRectX = Integer.parseInt(parser.getAttributeValue(null, "x"));
					int tmpRealisticRectY = Integer.parseInt(parser.getAttributeValue(null, "y"));
					
					tmpMaskInfo.setRealisticRectHeight(tmpRealisticRectHeight);
					tmpMaskInfo.setRealisticRectX(tmpRealisticRectX);
					tmpMaskInfo.setRealisticRectY(tmpRealisticRectY);
				} catch (Exception e) {
					e.printStackTrace();
				};
				break;
				case 4: try {
					int tmpFiltersMinArea = Integer.parseInt(parser.getAttributeValue(null, "min_area"));
					int tmpFiltersMaxArea = Integer.parseInt(parser.getAttributeValue(null, "max_area"));
					
					tmpMaskInfo.setFiltersMinArea(tmpFiltersMinArea);
					tmpMaskInfo.setFiltersMaxArea(tmpFiltersMaxArea);
				} catch (Exception e) {
					e.printStackTrace();
				};
				break;
				case 5: try {
					tmpMaskInfo.setDecorationInPhotoEditor(Boolean.parseBoolean(parser.getAttributeValue(null, "value")));
				} catch (Exception e) {
					e.printStackTrace();
				};
				break;
				case 6: try {
					tmpMaskInfo.setDecorationInPhotoPreview(Boolean.parseBoolean(parser.getAttributeValue(null, "value")));
				} catch (Exception e) {
					e.printStackTrace();
				};
				break;
				case 7: try {
					tmpMaskInfo.setDecorationInShoppingCartThumbnail(Boolean.parseBoolean(parser.getAttributeValue(null, "value")));
				} catch (Exception e) {
					e.printStackTrace();
				};
				break;
				case 8: try {
					tmpMaskInfo.setDecorationInWebEditor(Boolean.parseBoolean(parser.getAttributeValue(null, "value")));
				} catch (Exception e) {
					e.printStackTrace();
				};
				break;
				case 9: try {
					tmpMaskInfo.setDecorationInWebPreview(Boolean.parseBoolean(parser.getAttributeValue(null, "value")));
				} catch (Exception e) {
					e.printStackTrace();
				};
				break;
				case 10: try {
					// getAttributeValue returns null for a missing attribute, which is stored as
					// is.
					tmpMaskInfo.setAspectRatioH(parser.getAttributeValue(null, "halign"));
					tmpMaskInfo.setAspectRatioV(parser.getAttributeValue(null, "valign"));
				} catch (Exception e) {
					e.printStackTrace();
				};
				break;
				}
				// Expects the end tag of the element just read, so the known tags must be empty
				// elements; text or children inside them make nextTag throw
				// XmlPullParserException.
				parser.nextTag();
			} else {
				skip(parser);
			}
		}

		// Added even if no known tag was found, then holding only default values.
		result.add(tmpMaskInfo);
		Log.d("maskInfo", "tmpMaskInfo rect: " + tmpMaskInfo.getRealisticRectWidth());
		return result;
	}

	/**
	 * Must be called on a start tag; it counts nesting and stops after the matching end tag, e.g.
	 * <a><b/></a> gives depth 1, 2, 1, 0.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	// test the existence of an asset file
	private static boolean assetExists(AssetManager aAssetManager, String aPath) {
		// Lists the parent folder and looks for an exact name match, e.g.
		// deco/kitchen/mask_info.xml lists deco/kitchen and looks for mask_info.xml; a path with
		// no folder lists the assets root, and an IOException counts as not found.
		File tempFile = new File(aPath);
		try {
			String parent = tempFile.getParent();
			if (parent == null) {
				parent = "";
			}
			String fileName = tempFile.getName();
			String[] fileNames = aAssetManager.list(parent);
			if (fileNames != null && fileNames.length > 0) {
				for (String name : fileNames) {
					if (fileName.equals(name)) {
						return true;
					}
				}
			}
		} catch (IOException ex) {
		}
		return false;
	}
}
