/*
 * Reads the app's XML configuration documents into setting objects with pull parsers, one public
 * method per kind of data. Every parse starts from newParser, which hands a stream to
 * FileUtils.getBinary only the first time and then parses an in-memory copy of the cached bytes.
 * Several of these methods can therefore be called in any order on one stream that has already
 * been read to its end. Most loops scan the events flat and attach each child element to the most
 * recent owner element seen, for example a value to the last country; only the category parser
 * tracks real nesting, with a stack. The attribute helpers trim present values and substitute
 * defaults for missing ones.
 */
package com.quameno.util;

import android.util.Xml;

import com.quameno.application.setting.CategorySetting;
import com.quameno.application.setting.ConflicCategorySetting;
import com.quameno.application.setting.Country;
import com.quameno.application.setting.CountryValue;
import com.quameno.application.setting.EcceItemViewProperty;
import com.quameno.application.setting.ProductDetailSetting;
import com.quameno.application.setting.ServerInfo;
import com.quameno.application.setting.TemplateProduct;
import com.quameno.application.setting.TemplateSettings;
import com.quameno.application.setting.VirtualProductSetting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parsers for app-config.xml, local-config.xml, carousel.xml, language.xml and
 * templates-setting.xml. Each parse reads the whole stream first and keeps its bytes, so the same
 * stream can be parsed again by another method.
 */
public class XmlUtils {

	/**
	 * InputStream does not override equals, so unless a subclass does, each stream object is its
	 * own key; the weak key lets an entry go once the stream itself is no longer referenced.
	 */
	private static final Map<InputStream, byte[]> sReadStreams = Collections
			.synchronizedMap(new WeakHashMap<InputStream, byte[]>());

	private static XmlPullParser newParser(InputStream is) throws XmlPullParserException, IOException {
		// A later call with the same stream reuses the cached bytes, so the stream itself is
		// consumed only once.
		byte[] data = sReadStreams.get(is);
		if (data == null) {
			data = FileUtils.getBinary(is);
			// A null result becomes an IOException and nothing is cached, so a later call tries to
			// read the stream again.
			if (data == null) {
				throw new IOException("The config stream could not be read");
			}
			sReadStreams.put(is, data);
		}
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces off, getName returns the tag as written, and the helpers below look
		// attributes up with a null namespace.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding leaves the parser to detect it from the bytes, for example from the XML
		// declaration.
		parser.setInput(new ByteArrayInputStream(data), null);
		return parser;
	}

	private static String attr(XmlPullParser parser, String name, String defValue) {
		String value = parser.getAttributeValue(null, name);
		// Only a present value is trimmed; the default is returned as given, so a present but
		// empty attribute yields "" rather than the default.
		return value == null ? defValue : value.trim();
	}

	private static boolean attrBoolean(XmlPullParser parser, String name) {
		// A missing attribute gives false; Boolean.parseBoolean ignores case but not surrounding
		// spaces, and the value is not trimmed here.
		return Boolean.parseBoolean(parser.getAttributeValue(null, name));
	}

	private static int attrInt(XmlPullParser parser, String name, int defValue) {
		String value = parser.getAttributeValue(null, name);
		// Non-numeric text throws NumberFormatException, which is not caught and ends the calling
		// parse.
		return value == null ? defValue : Integer.parseInt(value.trim());
	}

	/**
	 * The text of the first element with this name, or "" when there is none.
	 */
	private static String firstText(InputStream is, String tag) throws XmlPullParserException, IOException {
		XmlPullParser parser = newParser(is);
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
				// nextText needs the element to hold only text and throws XmlPullParserException
				// if it has child elements.
				return parser.nextText().trim();
			}
		}
		return "";
	}

	/**
	 * Countries of app-config.xml, each with its values, payment types and product lists.
	 */
	public static ArrayList<Country> parseAppConfigFile(InputStream is) throws XmlPullParserException, IOException {
		ArrayList<Country> countries = new ArrayList<Country>();
		XmlPullParser parser = newParser(is);
		Country country = null;
		CountryValue value = null;
		// End tags are ignored, so country and value stay the current owners until the next
		// country or value start tag.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String tag = parser.getName();
			if (tag.equals("country")) {
				// Missing attributes fall back to defaults, e.g. unitcurrency 100, sendviadefault
				// -1 and dateformat dd.MM.yyyy; the empty lists are created here so later child
				// tags can append to them.
				country = new Country();
				country.setName(attr(parser, "name", ""));
				country.setCode(attr(parser, "code", ""));
				country.setCurrency(attr(parser, "currency", ""));
				country.setPriceFormat(attr(parser, "priceformat", "[price] [currency]"));
				country.setDecimalPlace(attr(parser, "decimalplace", ","));
				country.setUnitCurrentcy(attrInt(parser, "unitcurrency", 100));
				country.setDateFormat(attr(parser, "dateformat", "dd.MM.yyyy"));
				country.setProductInfoUrl(attr(parser, "productinfourl", null));
				country.setAllowedProductInfoUrl(attr(parser, "allowedproductinfourl", null));
				country.setGooglePlayClassicAppLinkPhone(attr(parser, "googleplayclassicapplinkphone", null));
				country.setGooglePlayClassicAppLinkTablet(attr(parser, "googleplayclassicapplinktablet", null));
				country.setGooglePlayReviewLink(attr(parser, "googleplayreviewlink", null));
				country.setOrdersBeforeReview(attrInt(parser, "ordersbeforereview", 0));
				country.setMinRatingBeforeReview(attrInt(parser, "minratingbeforereview", 0));
				country.setProductDetailBeforeLayoutSelection(attrBoolean(parser, "productdetailbeforelayoutselection"));
				country.setSendViaDefaultProductId(attrInt(parser, "sendviadefault", -1));
				country.setValues(new ArrayList<CountryValue>());
				country.setSendViaProductIds(new ArrayList<Integer>());
				countries.add(country);
			} else if (tag.equals("value") && country != null) {
				value = new CountryValue();
				value.setLanguage(attr(parser, "language", ""));
				value.setConfigDirectory(attr(parser, "configdirectory", ""));
				value.setKeyAccount(attr(parser, "keyaccount", ""));
				value.setCustomer(attr(parser, "customer", ""));
				value.setCountryCode(attr(parser, "countrycode", ""));
				value.setHideAmex(attrBoolean(parser, "hideamex"));
				value.setOfferTermsAtTop(attrBoolean(parser, "offertermsattop"));
				value.setValidatePasswordAgainstPolicy(attrBoolean(parser, "validatepasswordagainstpolicy"));
				value.setFeedbackThumbsDialog(attrBoolean(parser, "feedbackthumbsdialog"));
				value.setCellularDataUsageDefault(attrBoolean(parser, "cellulardatausagedefault"));
				// Unlike the flags above, this setting is stored as the attribute text, "false"
				// when absent, not as a boolean.
				value.setIsDisplayPasswordPolicyButton(attr(parser, "displaypasswordpolicybutton", "false"));
				value.setForgotPasswdURL(attr(parser, "forgotpasswdurl", null));
				value.setTermsURL(attr(parser, "termsurl", null));
				value.setAdvertisingConsentDeclarationURL(attr(parser, "advertisingconsentdeclarationurl", null));
				value.setPaymentTypes(new ArrayList<String>());
				value.setSaveYourMemoriesProducts(new ArrayList<String>());
				country.getValues().add(value);
			} else if (tag.equals("paymenttype") && value != null) {
				value.getPaymentTypes().add(parser.nextText().trim());
			} else if (tag.equals("saveyourmemoriesproduct") && value != null) {
				value.getSaveYourMemoriesProducts().add(parser.nextText().trim());
			} else if (tag.equals("sendviaproduct") && country != null) {
				// A non-numeric product id throws NumberFormatException and aborts the whole
				// parse.
				country.getSendViaProductIds().add(Integer.parseInt(parser.nextText().trim()));
			}
		}
		return countries;
	}

	/**
	 * The name of the country to preselect, or "" to let the user choose.
	 */
	public static String getDefaultCountry(InputStream is) throws XmlPullParserException, IOException {
		return firstText(is, "default-country");
	}

	/**
	 * "print_to_max", "print_to_fix" or "".
	 */
	public static String getDefaultCropStyle(InputStream is) throws XmlPullParserException, IOException {
		return firstText(is, "default-cropstyle");
	}

	/**
	 * true when the country's carousel attribute says so; off when it is missing.
	 */
	public static boolean isCarouselEnabled(InputStream is, String countryCode) throws XmlPullParserException, IOException {
		XmlPullParser parser = newParser(is);
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// Only the first country with a matching code is checked; a null countryCode never
			// matches, so the result is false.
			if (event == XmlPullParser.START_TAG && "country".equals(parser.getName())
					&& attr(parser, "code", "").equals(countryCode)) {
				// Boolean.parseBoolean accepts "true" in any case; any other text gives false.
				return Boolean.parseBoolean(attr(parser, "carousel", "false"));
			}
		}
		return false;
	}

	/**
	 * Server URLs in document order, so the first of each kind is the run mode and the second
	 * the test mode.
	 */
	public static ServerInfo getServerConfig(InputStream is) throws XmlPullParserException, IOException {
		ServerInfo serverInfo = new ServerInfo();
		XmlPullParser parser = newParser(is);
		// Every occurrence is appended, so a kind listed three times gives a three-element list;
		// nothing here limits the count to two.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String tag = parser.getName();
			if (tag.equals("tronlite")) {
				serverInfo.getMainTronliteUrl().add(parser.nextText().trim());
			} else if (tag.equals("fallback-tronlite")) {
				serverInfo.getFallbackTronliteUrl().add(parser.nextText().trim());
			} else if (tag.equals("ecceroma")) {
				serverInfo.getMainEcceRomaUrl().add(parser.nextText().trim());
			} else if (tag.equals("fallback-ecceroma")) {
				serverInfo.getFallbackEcceRomaUrl().add(parser.nextText().trim());
			}
		}
		return serverInfo;
	}

	/**
	 * The form items of local-config.xml in document order. The root tag of an item is the
	 * section it stands in, e.g. "register-screen".
	 */
	public static ArrayList<EcceItemViewProperty> parseXmlConfigFile(InputStream is) throws XmlPullParserException, IOException {
		ArrayList<EcceItemViewProperty> items = new ArrayList<EcceItemViewProperty>();
		XmlPullParser parser = newParser(is);
		String section = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			// Any start tag other than item becomes the current section, and end tags never reset
			// it, so in <config><register-screen><item/></register-screen><item/></config> both
			// items get register-screen.
			if (!parser.getName().equals("item")) {
				section = parser.getName();
				continue;
			}
			EcceItemViewProperty item = new EcceItemViewProperty();
			item.setRootTag(section);
			item.setId(attr(parser, "id", null));
			item.setName(attr(parser, "name", null));
			item.setImage(attr(parser, "image", null));
			// mandatory defaults to "no" and type to "text"; the other text attributes stay null
			// when missing.
			item.setMandatory(attr(parser, "mandatory", "no"));
			item.setType(attr(parser, "type", "text"));
			item.setMinlength(attr(parser, "minlength", null));
			item.setMaxlength(attr(parser, "maxlength", null));
			item.setEditable(attr(parser, "editable", null));
			item.setDescription(attr(parser, "description", null));
			item.setTitle(attr(parser, "title", null));
			item.setFilename(attr(parser, "filename", null));
			item.setTextBefore(attr(parser, "textbefore", null));
			item.setTextAfter(attr(parser, "textafter", null));
			item.setTextButtons(attr(parser, "textbuttons", null));
			item.setChecked(attrBoolean(parser, "checked"));
			items.add(item);
		}
		return items;
	}

	/**
	 * Categories of local-config.xml or carousel.xml. A sub-category goes into the list of the
	 * category around it. The products of a virtual category fill both product lists.
	 */
	public static ArrayList<CategorySetting> getCategorySettingInfo(InputStream is) throws XmlPullParserException, IOException {
		ArrayList<CategorySetting> categories = new ArrayList<CategorySetting>();
		// A stack of categories whose end tag has not yet been seen; the innermost one is the last
		// element.
		ArrayList<CategorySetting> open = new ArrayList<CategorySetting>();
		XmlPullParser parser = newParser(is);
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// getName is null for text events, so those fail every tag test below.
			String tag = parser.getName();
			boolean isCategory = "category".equals(tag) || "sub-category".equals(tag) || "virtual-category".equals(tag);
			// All three category kinds are built as the same CategorySetting; which tag opened it
			// is not recorded.
			if (event == XmlPullParser.START_TAG && isCategory) {
				open.add(new CategorySetting());
			} else if (event == XmlPullParser.END_TAG && isCategory) {
				// At its end tag a category is complete: a missing type or name is copied from the
				// other, and it is stored in the top-level list only if no category encloses it.
				CategorySetting category = open.remove(open.size() - 1);
				if (category.getType() == null) {
					category.setType(category.getName());
				}
				if (category.getName() == null) {
					category.setName(category.getType());
				}
				// E.g.
				// <category><name>A</name><sub-category><type>B</type></sub-category></category>:
				// B closes first, gets name B and goes under A; A then gets type A and becomes a
				// top-level entry.
				if (open.isEmpty()) {
					categories.add(category);
				} else {
					open.get(open.size() - 1).getmSubCategories().add(category);
				}
			} else if (event == XmlPullParser.START_TAG && !open.isEmpty()) {
				// Child tags outside any category are ignored; inside one they go to the innermost
				// open category.
				CategorySetting category = open.get(open.size() - 1);
				if (tag.equals("product")) {
					// The image attribute must be read before nextText, which moves the parser to
					// the end tag, where attributes are no longer available.
					String image = attr(parser, "image", null);
					String id = parser.nextText().trim();
					// Both lists are created together on the first product, so a product has the
					// same index in each.
					if (category.getVirtualProducts() == null) {
						category.setVirtualProducts(new ArrayList<VirtualProductSetting>());
						category.setProductDetailSetting(new ArrayList<ProductDetailSetting>());
					}
					VirtualProductSetting virtualProduct = new VirtualProductSetting();
					virtualProduct.setmProductId(id);
					virtualProduct.setmImage(image);
					category.getVirtualProducts().add(virtualProduct);
					ProductDetailSetting productDetail = new ProductDetailSetting();
					// The same id text is parsed as an int, so a non-numeric id throws
					// NumberFormatException and ends the parse.
					productDetail.setmId(Integer.parseInt(id));
					productDetail.setImage(image);
					category.getProductDetailSetting().add(productDetail);
				} else if (tag.equals("name")) {
					category.setName(parser.nextText().trim());
				} else if (tag.equals("type")) {
					category.setType(parser.nextText().trim());
				} else if (tag.equals("image")) {
					category.setImage(parser.nextText().trim());
				} else if (tag.equals("title")) {
					category.setTitle(parser.nextText().trim());
				} else if (tag.equals("description")) {
					category.setDescription(parser.nextText().trim());
				} else if (tag.equals("info-url")) {
					category.setInfoUrl(parser.nextText().trim());
				} else if (tag.equals("allowed-url")) {
					category.setAllowedUrl(parser.nextText().trim());
				} else if (tag.equals("start-date")) {
					category.setStartDate(parser.nextText().trim());
				} else if (tag.equals("expiration-date")) {
					category.setExpirationDate(parser.nextText().trim());
				}
			}
		}
		return categories;
	}

	/**
	 * Each conflict element lists by name the categories that may not be ordered together.
	 */
	public static ArrayList<ConflicCategorySetting> getConflicCategoryInfo(InputStream is) throws XmlPullParserException, IOException {
		ArrayList<ConflicCategorySetting> conflicts = new ArrayList<ConflicCategorySetting>();
		XmlPullParser parser = newParser(is);
		ConflicCategorySetting conflict = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("conflict")) {
				conflict = new ConflicCategorySetting();
				conflict.setConflicCategorySetting(new ArrayList<String>());
				conflicts.add(conflict);
			} else if (event == XmlPullParser.END_TAG && parser.getName().equals("conflict")) {
				// Clearing the current conflict at its end tag makes name elements outside any
				// conflict be ignored.
				conflict = null;
			} else if (event == XmlPullParser.START_TAG && conflict != null && parser.getName().equals("name")) {
				conflict.getConflicCategorySetting().add(parser.nextText().trim());
			}
		}
		return conflicts;
	}

	/**
	 * The texts of language.xml by their name.
	 */
	public static HashMap<String, String> processLanguage(InputStream is) throws XmlPullParserException, IOException {
		HashMap<String, String> texts = new HashMap<String, String>();
		XmlPullParser parser = newParser(is);
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("string")) {
				// A string without a name is stored under "", and a repeated name keeps the last
				// text.
				String name = attr(parser, "name", "");
				texts.put(name, parser.nextText().trim());
			}
		}
		return texts;
	}

	/**
	 * The label templates with the product ids they apply to. Bad XML ends the list early.
	 */
	public static ArrayList<TemplateSettings> getTemplateSettings(InputStream is) throws IOException {
		ArrayList<TemplateSettings> templates = new ArrayList<TemplateSettings>();
		try {
			// Only XmlPullParserException is caught, so the templates built before bad XML are
			// still returned; IOException and a NumberFormatException from a product id still
			// propagate.
			XmlPullParser parser = newParser(is);
			TemplateSettings template = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				if (tag.equals("template")) {
					template = new TemplateSettings();
					template.setTemplateProducts(new ArrayList<TemplateProduct>());
					templates.add(template);
				} else if (template != null && tag.equals("thumb")) {
					template.setThumb(parser.nextText().trim());
				} else if (template != null && tag.equals("download_link")) {
					template.setDownload_link(parser.nextText().trim());
				} else if (template != null && tag.equals("product")) {
					TemplateProduct product = new TemplateProduct();
					product.setId(Integer.parseInt(parser.nextText().trim()));
					template.getTemplateProducts().add(product);
				}
			}
		} catch (XmlPullParserException e) {
			// After the stack trace is printed, the partial list is returned; it is empty if
			// newParser itself failed this way.
			e.printStackTrace();
		}
		return templates;
	}
}
