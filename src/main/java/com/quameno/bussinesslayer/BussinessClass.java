/*
 * Answers catalog, pricing and basket questions by reading and changing the ApplicationMgr
 * singleton: its product list, config categories, current product and the order request's product
 * list. Several lookups fill a missing product list from Pref before scanning it, and that
 * fallback needs a Context. Integer prices are divided by the general data's unit currency and
 * rounded to two decimals before display. The basket methods add the current product, change
 * quantities, trim or clear the order products, and persist them through FileUtils.
 */
package com.quameno.bussinesslayer;

import android.content.Context;
import android.util.Log;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.setting.CategorySetting;
import com.quameno.application.setting.Country;
import com.quameno.application.setting.ProductDetailSetting;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.Pref;
import com.quameno.util.Utils;
import com.quameno.util.XmlUtils;
import com.quameno.view.makebasket.products.ProductVariants;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BussinessClass {
	private static final String TAG = "BussinessClass";
	/**
	 * Stays null when the no-argument constructor is used, and several of the Pref fallbacks below
	 * are then skipped.
	 */
	private Context context;

	public BussinessClass() {
	}

	public BussinessClass(Context context) {
		this.context = context;
	}

	/**
	 * Counts every cached product, whatever its category.
	 */
	public int category_GetProductNumber() {
		return ApplicationMgr.getInstance().getProductList().size();
	}

	/**
	 * The first product whose display category equals categoryName exactly (case-sensitive)
	 * supplies the name; with no match the result is "".
	 */
	public String category_GetDisplayName(String categoryName) {
		for (Product p : ApplicationMgr.getInstance().getProductList()) {
			if (p.getDisplayCategory().equals(categoryName)) {
				return p.getDisplayName();
			}
		}
		return "";
	}
	
	/**
	 * The config is parsed from local-config.xml only while no categories are cached. An unknown
	 * type or any exception yields "".
	 */
	public String category_GetDisplayNameByType (String type){
		try {
			// Parsing runs only while no categories are cached, so the conflict settings are set
			// on that same first load and not refreshed afterwards.
			if (ApplicationMgr.getInstance().getConfigCategories() == null) {
				InputStream inputStream  = Utils.getConfigFileInputStreem(context, ApplicationMgr.getInstance().getGeneralData(), "local-config.xml");
				ApplicationMgr.getInstance().setConfigCategories(
						XmlUtils.getCategorySettingInfo(inputStream));
				ApplicationMgr.getInstance().setConflicCategorySettings(
						XmlUtils.getConflicCategoryInfo(inputStream));
			}
			// The first setting whose type equals the argument exactly supplies the title.
			for (CategorySetting cs : ApplicationMgr.getInstance().getConfigCategories()) {
				if (cs.getType().equals(type)) {
					return cs.getTitle();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";

	}

	/**
	 * Returns the raw integer price of the first product in the category, not divided by the unit
	 * currency; 0 when no product matches.
	 */
	public double category_getPrice(String categoryName) {
		for (Product p : ApplicationMgr.getInstance().getProductList()) {
			if (p.getDisplayCategory().equals(categoryName)) {
				return p.getPrice();
			}
		}

		return 0;
	}

	/**
	 * Category names are compared case-insensitively. A matching category with a null or empty
	 * sub-category list is passed over, so the result is the first non-empty list, or null when
	 * none exists or no carousel categories are loaded.
	 */
	private ArrayList<CategorySetting> getSubCategories(String categoryName) {
		ArrayList<CategorySetting> categories = ApplicationMgr.getInstance().getCarouselConfigCategories();
		if (categories == null) {
			return null;
		}

		for (CategorySetting category : categories) {
			if (categoryName.equalsIgnoreCase(category.getName())) {
				if (category.getmSubCategories() != null && category.getmSubCategories().size() > 0) {
					return category.getmSubCategories();
				}
			}
		}

		return null;
	}

	/**
	 * returns the minimum price for a product category, considering the
	 * SaveYourMemories category, should we have one. The price is a unit price,
	 * regardless of the specific price format of the country. Return
	 * Integer.MAX_VALUE if there are no products in the given category.
	 * 
	 * @param categoryName
	 * @return
	 */
	private int getMinPrice(String categoryName) {
		// The current country value is read first; the persisted country data is used only when it
		// has no SaveYourMemories list and a context is set.
		ArrayList<String> saveYourMemoriesProducts = ApplicationMgr.getInstance().getCurrentCountryValue()
				.getSaveYourMemoriesProducts();

		if (saveYourMemoriesProducts == null && context != null) {
			if (new Pref(context).getCountryValueData() != null) {
				saveYourMemoriesProducts = new Pref(context).getCountryValueData().getSaveYourMemoriesProducts();
			}
		}

		// Unlike the similar checks further down, this reload does not test context first.
		if (ApplicationMgr.getInstance().getProductList() == null) {
			Pref pref = new Pref(context);
			ArrayList<Product> productList = pref.getProductListData();
			ApplicationMgr.getInstance().setProductList(productList);
		}

		int minPrice = Integer.MAX_VALUE;
		if (ApplicationMgr.getInstance().getProductList() != null) {
			for (Product p : ApplicationMgr.getInstance().getProductList()) {
				// For "saveyourmemories" (exact lowercase), a product counts when its id, turned
				// into a String, is in the SaveYourMemories list, and its display category is
				// ignored. Every other name needs an exact display category match. For example,
				// matching prices 1299 and 999 give 999.
				if (categoryName.equals("saveyourmemories")) {
					if (saveYourMemoriesProducts != null && saveYourMemoriesProducts.contains(p.getProductId() + "")) {
						if (minPrice > p.getPrice()) {
							minPrice = p.getPrice();
						}
					}
				} else {

					if (p.getDisplayCategory().equals(categoryName)) {
						if (minPrice > p.getPrice()) {
							minPrice = p.getPrice();
						}
					}
				}
			}
		}
		return minPrice;
	}

	/**
	 * returns the minimum price for a product category, considering the
	 * SaveYourMemories category, should we have one. The price is formatted
	 * according to the specific price format.
	 * 
	 * @param categoryName
	 * @return
	 */
	public String category_GetMinPrice(String categoryName) {
		// With sub-categories, the result is the lowest of their minimums. For example,
		// sub-categories with minimums 999 and Integer.MAX_VALUE give 999; if every sub-category
		// is empty, Integer.MAX_VALUE itself is formatted.
		ArrayList<CategorySetting> subCategories = getSubCategories(categoryName);
		int minPrice;

		if (subCategories != null && subCategories.size() > 0) {
			minPrice = Integer.MAX_VALUE;
			for (CategorySetting subCategory : subCategories) {
				int subPrice = getMinPrice(subCategory.getName());
				if (subPrice < minPrice) {
					minPrice = subPrice;
				}
			}
		} else {
			minPrice = getMinPrice(categoryName);
		}

		return getFormattedPrice(minPrice);
	}

	private String getFormattedPrice(int price) {
		// returns the price correctly formatted according to the specific price
		// format

		double unitPrice = (double) price;
		// Worked example: a price of 1299 with a unit currency of 100 becomes 12.99. This is then
		// rounded to two digits using the general data's decimal-place value, passed where
		// productItem_GetPrice passes a literal ",".
		unitPrice = unitPrice / ApplicationMgr.getInstance().getGeneralData().getUnitCurrency();
		return Utils.round(unitPrice, 2, ApplicationMgr.getInstance().getGeneralData().getDecimalPlace());
	}

	/**
	 * 
	 * @param productDetailList
	 * @return formatted price string
	 */
	public String virtualcategory_GetMinPrice(ArrayList<ProductDetailSetting> productDetailList) {

		// Ids that getProductById cannot resolve are skipped. An empty list, or one with no
		// resolvable ids, leaves Integer.MAX_VALUE to be formatted.
		int minPrice = Integer.MAX_VALUE;
		for (ProductDetailSetting productDetailSetting : productDetailList) {
			Product product = getProductById(productDetailSetting.getmId());
			if (product != null) {
				if (minPrice > product.getPrice()) {
					minPrice = product.getPrice();
				}
			}
		}

		return getFormattedPrice(minPrice);
	}

	/**
	 * return true if at least two products exist in the given category and have
	 * a different price; for the "saveyourmemories" category the products of
	 * the SaveYourMemories list are considered as well
	 */

	private boolean hasMultiplePrices(String categoryName) {
		// The SaveYourMemories list and the product list are loaded with the same fallbacks as
		// getMinPrice, but here the product list is reloaded only when context is set.
		ArrayList<String> saveYourMemoriesProducts = ApplicationMgr.getInstance().getCurrentCountryValue()
				.getSaveYourMemoriesProducts();

		if (saveYourMemoriesProducts == null && context != null) {
			if (new Pref(context).getCountryValueData() != null) {
				saveYourMemoriesProducts = new Pref(context).getCountryValueData().getSaveYourMemoriesProducts();
			}
		}

		if (ApplicationMgr.getInstance().getProductList() == null && context != null) {
			Pref pref = new Pref(context);
			ArrayList<Product> productList = pref.getProductListData();
			ApplicationMgr.getInstance().setProductList(productList);
		}

		// -1 means no reference price yet. The first matching product sets it, and any later
		// matching product with a different price returns true at once. For example, prices 500,
		// 500 and 700 return true at 700.
		int minPrice = -1;
		if (ApplicationMgr.getInstance().getProductList() != null) {
			for (Product product : ApplicationMgr.getInstance().getProductList()) {
				if (categoryName.equals("saveyourmemories")) {
					if (saveYourMemoriesProducts != null && saveYourMemoriesProducts.contains(product.getProductId() + "")) {
						if (minPrice < 0) {
							minPrice = product.getPrice();
						} else if (minPrice != product.getPrice()) {
							return true;
						}
					}

				}
				// This check is not in an else branch, so for "saveyourmemories" a product can
				// also be compared here by display category. A product that passed the branch
				// above is compared again with its own price, which never differs.
				if (product.getDisplayCategory().equals(categoryName)) {
					if (minPrice < 0) {
						minPrice = product.getPrice();
					} else if (minPrice != product.getPrice()) {
						return true;
					}
				}
			}
		}
		return false;

	}

	/**
	 * With no sub-categories, this just checks the category's own products. Otherwise it first
	 * looks for mixed prices inside any one sub-category, then compares the sub-categories'
	 * minimum prices.
	 */
	public boolean category_HasMultiplePrices(String categoryName) {
		ArrayList<CategorySetting> subCategories = getSubCategories(categoryName);
		boolean isMultiplePrice;

		if (subCategories != null && subCategories.size() > 0) {
			isMultiplePrice = false;
			for (CategorySetting subCategory : subCategories) {
				isMultiplePrice = hasMultiplePrices(subCategory.getName());
				if (isMultiplePrice) {
					break;
				}
			}
			if (!isMultiplePrice) {
				// For example, sub-category A priced only 999 and B priced only 1299 pass the
				// first loop, but their minimums differ, so the result is true. An empty
				// sub-category yields Integer.MAX_VALUE here and so counts as a different price.
				int minPrice = -1;
				for (CategorySetting subCategory : subCategories) {
					if (minPrice < 0) {
						minPrice = getMinPrice(subCategory.getName());
					} else if (minPrice != getMinPrice(subCategory.getName())) {
						isMultiplePrice = true;
						break;
					}
				}
			}
		} else {
			isMultiplePrice = hasMultiplePrices(categoryName);
		}

		return isMultiplePrice;
	}

	public String getCurrency() {
		return ApplicationMgr.getInstance().getGeneralData().getCurrency();
	}

	public String getPriceFormat() {
		return ApplicationMgr.getInstance().getGeneralData().getPrice_format();
	}

	/**
	 * Display categories are matched case-insensitively by lowercasing both sides. The returned
	 * list is new, but it holds the cached Product objects themselves. The Pref reload here does
	 * not check context.
	 */
	public ArrayList<Product> productList_GetProduct(String categoryName) {
		if (ApplicationMgr.getInstance().getProductList() == null) {
			Pref pref = new Pref(context);
			ArrayList<Product> productList = pref.getProductListData();
			ApplicationMgr.getInstance().setProductList(productList);
		}
		ArrayList<Product> res = new ArrayList<Product>();
		for (Product p : ApplicationMgr.getInstance().getProductList()) {
			if (p.getDisplayCategory().toLowerCase().equals(categoryName.toLowerCase())) {
				res.add(p);
			}
		}
		return res;
	}

	/**
	 * get the product list with the given displayName and variantValue
	 * 
	 * @param name
	 * @param variantValue
	 * @return
	 */

	public ArrayList<Product> getProductListByNameAndVariant(String name, String variantValue) {
		// Both the display category and the whole global variant value string must be exactly
		// equal.
		ArrayList<Product> res = new ArrayList<Product>();
		if (ApplicationMgr.getInstance().getProductList() == null && context != null) {
			Pref pref = new Pref(context);
			ArrayList<Product> productList = pref.getProductListData();
			ApplicationMgr.getInstance().setProductList(productList);
		}
		for (Product p : ApplicationMgr.getInstance().getProductList()) {
			if ((p.getDisplayCategory().equals(name) && (p.getAllGlobalVariantValue().equals((variantValue))))) {
				res.add(p);
			}
		}
		return res;
	}

	/**
	 * Does not reload from Pref. It logs the requested category and each product's category at
	 * verbose level.
	 */
	public ArrayList<Product> getProductListByName(String displayCategory) {
		ArrayList<Product> res = new ArrayList<Product>();
		Log.v("displayCategory", "" + displayCategory);
		for (Product p : ApplicationMgr.getInstance().getProductList()) {
			Log.v("product.getDisplayCategory()", "" + p.getDisplayCategory());
			if ((p.getDisplayCategory().equals(displayCategory))) {
				res.add(p);
			}
		}
		return res;
	}

	/**
	 * Keeps the first product for each pair of display name and non-global variant value, with the
	 * variant value compared case-insensitively, in input order. For example, [A/red, A/RED,
	 * A/blue] becomes [A/red, A/blue].
	 */
	public ArrayList<Product> productList_GetGroupProductRespectingVariants(ArrayList<Product> list) {
		ArrayList<Product> result = new ArrayList<Product>();
		for (Product product : list) {
			boolean isContained = false;
			for (Product respectingProduct : result) {
				if (respectingProduct.getDisplayName().equals(product.getDisplayName())) {
					if (respectingProduct.getAllNonGlobalVariantValue().equalsIgnoreCase(
							product.getAllNonGlobalVariantValue())) {
						isContained = true;
					}
				}
			}
			if (!isContained) {
				result.add(product);
			}
		}
		return result;
	}

	/**
	 * Keeps only the first product for each exact display name, in input order.
	 */
	public ArrayList<Product> productList_GetGroupProduct(ArrayList<Product> list) {
		ArrayList<Product> result = new ArrayList<Product>();
		for (Product product : list) {
			boolean isContained = false;
			for (Product respectingProduct : result) {
				if (respectingProduct.getDisplayName().equals(product.getDisplayName())) {
					isContained = true;
				}
			}
			if (!isContained) {
				result.add(product);
			}
		}
		return result;
	}

	public ArrayList<String> getProductNamesForProductListSpinner(ArrayList<Product> list) {
		// The result has one label per input product, in the same order, so spinner positions
		// match list indices. A single duplicate name switches every label to the variant form.
		ArrayList<String> result = new ArrayList<String>();
		// check if product names are unique
		boolean hasUniqueNames = !checkForDuplicateProductNames(list);
		// if they are unique, just use the display names as they are
		if (hasUniqueNames) {
			for (Product product : list) {
				result.add(product.getDisplayName());
			}
		}
		// if they are not unique, use the non global variant values instead
		else {
			for (Product product : list) {
				result.add(getProductNameWithNonGlobalVariants(product));
			}
		}

		return result;
	}

	public String getProductNameWithNonGlobalVariants(Product product) {
		return product.getAllNonGlobalVariantValue();
	}

	/**
	 * Applies the same rule as getProductNamesForProductListSpinner to one product. The list
	 * passed must be the spinner's list, so the label matches the one shown there.
	 */
	public String getProductNameForProductListSpinner(Product product, ArrayList<Product> listProducts) {
		if (checkForDuplicateProductNames(listProducts)) {
			return getProductNameWithNonGlobalVariants(product);
		} else {
			return product.getDisplayName();
		}
	}

	public boolean checkForDuplicateProductNames(ArrayList<Product> list) {
		// Compares every pair. A list of size 0 or 1 never enters the loop and returns false.
		for (int i = 0; i < list.size() - 1; i++) {
			for (int j = i + 1; j < list.size(); j++) {
				if (list.get(i).getDisplayName().equals(list.get(j).getDisplayName())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Only a null or empty list is guarded; index itself is not range-checked.
	 */
	public String productItem_GetDisplayName(ArrayList<Product> productList, int index) {
		if (productList != null && productList.size() != 0) {
			return productList.get(index).getDisplayName();
		} else {
			return "";
		}
	}

	public String productItem_GetPrice(ArrayList<Product> productList, int index) {
		if (productList != null && productList.size() != 0) {
			double unitPrice = (double) productList.get(index).getPrice();
			unitPrice = unitPrice / ApplicationMgr.getInstance().getGeneralData().getUnitCurrency();
			// Uses a literal "," rather than the configured decimal-place value, and adds no
			// currency symbol.
			return Utils.round(unitPrice, 2, ",");
		} else {
			return "";
		}
	}

	public String productDetail_GetPrice(Product product) {
		double unitPrice = (double) product.getPrice();
		unitPrice = unitPrice / ApplicationMgr.getInstance().getGeneralData().getUnitCurrency();
		// The result is the currency string, a space, and the unit price rounded as in
		// getFormattedPrice.
		return ApplicationMgr.getInstance().getGeneralData().getCurrency() + " "
				+ Utils.round(unitPrice, 2, ApplicationMgr.getInstance().getGeneralData().getDecimalPlace());
	}

	/**
	 * Returns a new Product built by the copy constructor from the first cached product with the
	 * id, not the cached instance; null when there is no match or no list.
	 */
	public Product getProductById(int id) {
		if (ApplicationMgr.getInstance().getProductList() == null && context != null) {
			Pref pref = new Pref(context);
			ArrayList<Product> productList = pref.getProductListData();
			ApplicationMgr.getInstance().setProductList(productList);
		}

		if (ApplicationMgr.getInstance().getProductList() != null) {
			for (Product product : ApplicationMgr.getInstance().getProductList()) {
				if (product.getProductId() == id) {
					return new Product(product);
				}
			}
		}
		return null;
	}

	public Product getProductByName(String productName, ArrayList<Product> prclist2) {

		// The display name is matched exactly, and the first match is returned as a new Product
		// built from it.
		for (Product pr : prclist2) {
			if (pr.getDisplayName().equals(productName)) {
				return new Product(pr);
			}
		}

		return null;
	}

	public Product getProductByName(String productName, ArrayList<Product> prclist2, Product product) {

		// Display names match case-insensitively. Every key in the given product's variants, then
		// its global variants, must exist in pr's variants or global variants with a
		// case-insensitively equal value. Keys that only pr has are not checked. Unlike the
		// two-argument overload, this returns the list element itself.
		for (Product pr : prclist2) {
			if (pr.getDisplayName().equalsIgnoreCase(productName)) {
				boolean result = true;
				boolean result2 = true;
				Map<String, String> variants = pr.getVariants();
				Map<String, String> globalVariants = pr.getGlobalVariants();
				for (String key : product.getVariants().keySet()) {
					if (!variants.containsKey(key) && !globalVariants.containsKey(key)) {
						result = false;
						break;
					} else if (variants.containsKey(key)
							&& !(variants.get(key).equalsIgnoreCase(product.getVariants().get(key)))
							|| globalVariants.containsKey(key)
							&& !(globalVariants.get(key).equalsIgnoreCase(product.getVariants().get(key)))) {
						result = false;
						break;
					}
				}
				if (result) {
					for (String key : product.getGlobalVariants().keySet()) {
						if (!variants.containsKey(key) && !globalVariants.containsKey(key)) {
							result2 = false;
							break;
						} else if (variants.containsKey(key)
								&& !(variants.get(key).equalsIgnoreCase(product.getGlobalVariants().get(key)))
								|| globalVariants.containsKey(key)
								&& !(globalVariants.get(key).equalsIgnoreCase(product.getGlobalVariants().get(key)))) {
							result2 = false;
							break;
						}
					}
					if (result2) {
						return pr;
					}
				}
			}
		}

		return null;
	}

	/**
	 * get the product list with the display category of the given product and
	 * matching all of its variants
	 * 
	 * @param product
	 * @return
	 */
	public ArrayList<Product> productList_GetProduct(Product product) {
		// Global variants are put last, so they win when both maps share a key.
		ArrayList<Product> prlist = productList_GetProduct(product.getDisplayCategory());
		ArrayList<Product> result = new ArrayList<Product>();
		Map<String, String> value = new HashMap();
		value.putAll(product.getVariants());
		value.putAll(product.getGlobalVariants());
		for (Product pr : prlist) {
			Map<String, String> variants = pr.getVariants();
			Map<String, String> globalVariants = pr.getGlobalVariants();
			boolean isDifferent = false;
			for (String key : value.keySet()) {
				// A candidate must have exactly as many variants plus global variants as the
				// merged map, and every merged key must be present with an equal value, ignoring
				// case. If the merged map is empty, the loop never runs and every product in the
				// category is kept.
				if ((value.size() != variants.size() + globalVariants.size())
						|| (!variants.containsKey(key) && !globalVariants.containsKey(key))
						|| (variants.containsKey(key) && !variants.get(key).equalsIgnoreCase(value.get(key)))
						|| (globalVariants.containsKey(key) && !globalVariants.get(key).equalsIgnoreCase(
								value.get(key)))) {
					isDifferent = true;
					break;
				}
			}
			if (!isDifferent) {
				result.add(pr);
			}
		}

		return result;
	}

	/**
	 * Checks in the opposite direction from getProductByName: every variant key of the candidate
	 * must be in value with an equal value, ignoring case, while extra keys in value are ignored.
	 * For example, a product with {size=L} matches value {size=l, color=red}. Returns -1 when
	 * nothing matches.
	 */
	public int productItem_GetProductId(ArrayList<Product> prclist, String name, Map<String, String> value) {
		for (Product pr : prclist) {
			if (pr.getDisplayName().equalsIgnoreCase(name)) {
				boolean result = true;
				Map<String, String> variants = new HashMap();
				variants.putAll(pr.getVariants());
				variants.putAll(pr.getGlobalVariants());

				for (String key : variants.keySet()) {
					if (!value.containsKey(key) || value.containsKey(key)
							&& !value.get(key).equalsIgnoreCase(variants.get(key))) {
						result = false;
						break;
					}
				}
				if (result) {
					return pr.getProductId();
				}
			}
		}

		return -1;
	}

	public ProductVariants productList_GetVariantList(ArrayList<Product> productList, String productName,
			Map<String, String> varientMap) {

		ProductVariants result = new ProductVariants();
		result.setVariantValues(new ArrayList<String>());
		for (Product product : productList) {
			if (product.getDisplayName().equalsIgnoreCase(productName)) {

				Map<String, String> nonGlobalVariant = product.getVariants();
				Map<String, String> globalVariant = product.getGlobalVariants();
				boolean flag = false;
				// A product is skipped only when a key it shares with varientMap has a different
				// value. Keys in varientMap that the product lacks do not rule it out.
				for (String key : varientMap.keySet()) {
					if (nonGlobalVariant.containsKey(key)) {
						if (!nonGlobalVariant.get(key).equalsIgnoreCase(varientMap.get(key))) {
							flag = true;
							break;
						}
					}
					if (globalVariant.containsKey(key)) {
						if (!globalVariant.get(key).equalsIgnoreCase(varientMap.get(key))) {
							flag = true;
							break;
						}
					}
				}

				if (!flag) {

					// Keys not yet chosen are candidates. The first one seen, with non-global
					// variants read before global ones, fixes the variant name and display name
					// for the whole result. Each later product then only adds distinct values for
					// that same key.
					for (String key : nonGlobalVariant.keySet()) {
						if (!varientMap.containsKey(key)) {
							if (result.getVariantName() == null || "".equalsIgnoreCase(result.getVariantName())) {
								result.setVariantName(key);
								result.setDisplayVariantName(product.getVariantNames().get(key));
							}

							if (key.equalsIgnoreCase(result.getVariantName())) {
								if (!result.getVariantValues().contains(nonGlobalVariant.get(key))) {
									result.getVariantValues().add(nonGlobalVariant.get(key));
								}
							}
						}
					}
					for (String key : globalVariant.keySet()) {
						if (!varientMap.containsKey(key)) {
							if (result.getVariantName() == null || "".equalsIgnoreCase(result.getVariantName())) {
								result.setVariantName(key);
								result.setDisplayVariantName(product.getVariantNames().get(key));
							}

							if (key.equalsIgnoreCase(result.getVariantName())) {
								if (!result.getVariantValues().contains(globalVariant.get(key))) {
									result.getVariantValues().add(globalVariant.get(key));
								}
							}
						}
					}
				}

			}
		}

		return result;
	}

	public boolean productList_HasMultiplePrices(ArrayList<Product> productList, String productDisplayName) {
		// get reference price from the first product
		boolean isMultiplePrice = false;

		// -1 means no reference price yet. With no product of that name, or just one, the result
		// is false.
		int lastPrice = -1;
		for (Product p : productList) {
			if (p.getDisplayName().equals(productDisplayName)) {
				if (lastPrice < 0) {
					// this is the first product with the given display name
					lastPrice = p.getPrice();
					continue;
				} else if (lastPrice != p.getPrice()) {
					isMultiplePrice = true;
					break;
				}
			}
		}

		return isMultiplePrice;
	}

	public String getProductImageByID(int id) {
		// Returned when no product has the id. The loop does not stop at a match, so the last
		// product with the id wins.
		String image_name = "others_backup.png";
		for (Product product : ApplicationMgr.getInstance().getProductList()) {
			if (product.getProductId() == id) {
				image_name = product.getDisplayImage();
			}
		}
		return image_name;
	}

	public String getProductPreview3dByID(int id) {
		// "" when no product has the id; otherwise the last matching product's preview model.
		String image_name = "";
		for (Product product : ApplicationMgr.getInstance().getProductList()) {
			if (product.getProductId() == id) {
				image_name = product.getPreviewModel();
			}
		}
		return image_name;
	}

	public void addNewProduct() {
		Product currentProduct = ApplicationMgr.getInstance().getCurrentProduct();
		Log.d("basket", "add new product : " + (currentProduct == null ? null : currentProduct.getDisplayName()));

		if (currentProduct != null && currentProduct.getDisplayName() != null
				&& !currentProduct.getDisplayName().toString().equals("")) {
			// The current product is added only if it has a non-empty display name and at least
			// one image. Photobook categories also need exactly one image per real page, and
			// "cards" need at least one recipient.
			if (currentProduct.getImages().size() == 0) {
				// the product has empty image list, not added to basket
				return;
			}
			if (Constants.CATEGORIES_PHOTOBOOKS.contains(currentProduct.getDisplayCategory().toString())) {
				if ((currentProduct.getImages().size() != currentProduct.getRealPages())) {
					// the number of images in photobook is not equal to number
					// of real pages, not added to basket
					Log.d("basket", "photobook pages: " + currentProduct.getImages().size());
					return;
				}
			} else if (currentProduct.getDisplayCategory().toString().equals("cards")) {
				if (currentProduct.getRecipients().size() <= 0) {
					// the cards products are virtual products - they should not
					// be added to the basket without a recipient!
					// product recipient list is greater then 0 ==> product will
					// be added to the basket
					return;
				}
			}

			boolean isExisted = false;
			ArrayList<Product> productsList = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts();

			for (Product pr : productsList) {
				// Presence is tested by reference, so an equal but separate copy of the product
				// would still be added.
				if (currentProduct == pr) {
					Log.e("product", "product exists.");
					isExisted = true;
					break;
				}
			}
			if (!isExisted) {
				productsList.add(currentProduct);
			}
		}

	}

	public void changeItemQuantity(int pos, int quatity) {
		// A position at or past the end of the basket targets the current product instead. For
		// example, pos equal to the basket size sets the amount of a product not yet added.
		if (pos < ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().size()) {
			ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().get(pos).setAmount(quatity);
		} else {
			ApplicationMgr.getInstance().getCurrentProduct().setAmount(quatity);
		}

	}

	public void removeOrderRequestProductList() {
		ArrayList<Product> prclist = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts();
		// Every product is told to delete itself before the shared list is emptied in place, so
		// holders of this list see it empty.
		for (Product product : prclist) {
			product.delete();
		}
		prclist.clear();

	}

	public String readOrderFile(Context context, Context mContext) {

		ArrayList<Product> arr = FileUtils.readFileProductList(context);

		if (arr != null) {
			// The loop returns at the first non-null element. The whole read list then becomes the
			// order products, and that element's session id is returned, or null when it is null
			// or "". If every element is null, the loop only logs and null is returned without
			// replacing the basket.
			for (Product pr : arr) {

				if (pr != null) {
					ApplicationMgr.getInstance().getOrderRequest().setOrderProducts(arr);
					if (pr.getSessionId() == null || pr.getSessionId().equals("")) {
						return null;
					}
					return pr.getSessionId();

				}

				Log.v(BussinessClass.class.getSimpleName(), "Read file : yes");

			}

		} else {
			Log.v(BussinessClass.class.getSimpleName(), "Read file : no");
			return null;
		}
		return null;

	}

	/**
	 * check if there is any unfinished project
	 * 
	 * @param context
	 * @return
	 */
	public boolean productsExistInBasket(Context context) {
		ArrayList<Product> arr = FileUtils.readFileProductList(context);
		
		// True only when reading the file gives a non-empty list; a null result counts as no
		// projects.
		return (arr == null) ? false : (arr.size() > 0);

	}

	public void writeFileWithoutSucessUploadProduct(Context context) {
		ArrayList<Product> prclist = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts();
		ArrayList<Product> arr = new ArrayList<Product>();
		// Only products with a non-empty session id are written. The in-memory basket is left
		// unchanged, and a failed write is only logged.
		for (Product pr : prclist) {
			if (pr != null && pr.getSessionId() != null && !pr.getSessionId().equals("")) {
				arr.add(pr);
			}
		}
		if (!FileUtils.writeFileProductList(arr, context)) {
			Log.v(BussinessClass.class.getSimpleName(), "Write file : fail");
		} else {
			Log.v(BussinessClass.class.getSimpleName(), "Write file : success");
		}

	}

	public void writeFile(Context context) {
		if (!FileUtils.writeFileProductList(ApplicationMgr.getInstance().getOrderRequest().getOrderProducts(), context)) {
			Log.v(BussinessClass.class.getSimpleName(), "Write file : fail");
		} else {
			Log.v(BussinessClass.class.getSimpleName(), "Write file : success");
		}

	}

	/**
	 * With isAll, the list is cleared in place. Otherwise it is replaced by a new list holding
	 * only products with a non-empty session id. In both cases the current product is renewed and
	 * the saved order file is deleted if it exists.
	 */
	public void resetOrderInfo(boolean isAll) {
		if (isAll) {
			ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().clear();
		} else {
			ArrayList<Product> prclist = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts();
			ArrayList<Product> arr = new ArrayList<Product>();
			for (Product pr : prclist) {
				if (pr != null && pr.getSessionId() != null && !pr.getSessionId().equals("")) {
					arr.add(pr);
				}
			}
			ApplicationMgr.getInstance().getOrderRequest().setOrderProducts(arr);
		}
		
		ApplicationMgr.getInstance().renewCurrentProduct();

		if (FileUtils.isExisted(Constants.PROJECT_ORDER_FILEPATH)) {
			Log.v(BussinessClass.class.getSimpleName(), "isExisted : yes");
			// Errors while deleting are caught and logged, so resetting never throws from here.
			try {

				FileUtils.deleteFile(Constants.PROJECT_ORDER_FILEPATH);

				Log.v(BussinessClass.class.getSimpleName(), "Delete file : success");
			} catch (Exception e) {

				e.printStackTrace();

				Log.v(BussinessClass.class.getSimpleName(), "Delete file : fail");
			}
		} else {
			Log.v(BussinessClass.class.getSimpleName(), "isExisted : no");

		}

	}

	public boolean checkProductListFileIsValid() {
		String path = Constants.ROOT_FOLDER_FILE + ApplicationMgr.getInstance().getGeneralData().getConfigFolder()
				+ "/projectList.txt";
		if (FileUtils.isExisted(path)) {
			File file = new File(path);
			long time = file.lastModified();
			Date d2 = new Date(time);
			Date d1 = new Date();
			long diff = d1.getTime() - d2.getTime();
			// Whole days by integer division. For example, a file 29.9 days old counts as 29 and
			// is valid, while one exactly 30 days old is not. A modification time in the future
			// gives a negative difference and counts as valid.
			long diffDays = diff / (24 * 60 * 60 * 1000);
			if (diffDays < 30) {
				return true;
			}
		}

		return false;
	}

	public Product getLastProduct() {
		ArrayList<Product> prclist = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts();
		if (!prclist.isEmpty()) {
			// Returns the basket's own instance, not a copy; null for an empty basket.
			return prclist.get(prclist.size() - 1);
		}
		return null;
	}

	public void removeLastProduct() {
		// The list is a raw ArrayList, and the int argument makes remove work by index, dropping
		// the last element.
		ArrayList prclist = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts();
		Log.w("warningtag", "products.size() before:   " + prclist.size());
		if (!prclist.isEmpty()) {

			ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().remove(prclist.size() - 1);
		}
		Log.w("warningtag", "products.size() after: " + prclist.size());

	}

	public static boolean displayProductInfoButton() {
		Country currentCountry = ApplicationMgr.getInstance().getCurrentCountry();
		// Expects a current country to be set; a null or empty product info URL hides the button.
		return (currentCountry.getProductInfoUrl() != null && !currentCountry.getProductInfoUrl().isEmpty());
	}

	public static String allowedProductInfoUrl() {
		Country currentCountry = ApplicationMgr.getInstance().getCurrentCountry();
		return currentCountry.getAllowedProductInfoUrl();
	}

	public static String productInfoUrl(String productid) {
		Country currentCountry = ApplicationMgr.getInstance().getCurrentCountry();
		GeneralData generalData = ApplicationMgr.getInstance().getGeneralData();

		// Placeholders are filled in this order: customer, key account, country, language, product
		// id, and replace swaps every occurrence. Any placeholder present whose value is null
		// makes the result null. For example, "[country]/[productid]" with country "de" and
		// productid "42" gives "de/42".
		String productinfourl = currentCountry.getProductInfoUrl();
		if (productinfourl == null) {
			return null;
		}
		if (productinfourl.contains("[customer]")) {
			if (generalData.getCustomer() == null) {
				Log.e("", " Customer needed for productInfoUrl but missing. Returning null.");
				return null;
			}
			productinfourl = productinfourl.replace("[customer]", generalData.getCustomer());
		}
		if (productinfourl.contains("[keyaccount]")) {
			if (generalData.getKeyAccount() == null) {
				Log.e("", " KeyAccount needed for productInfoUrl but missing. Returning null.");
				return null;
			}
			productinfourl = productinfourl.replace("[keyaccount]", generalData.getKeyAccount());
		}
		if (productinfourl.contains("[country]")) {
			if (generalData.getCountry() == null) {
				Log.e("", " Country needed for productInfoUrl but missing. Returning null.");
				return null;
			}
			productinfourl = productinfourl.replace("[country]", generalData.getCountry());
		}
		if (productinfourl.contains("[language]")) {
			if (generalData.getLanguage() == null) {
				Log.e("", " Language needed for productInfoUrl but missing. Returning null.");
				return null;
			}
			productinfourl = productinfourl.replace("[language]", generalData.getLanguage());
		}
		if (productinfourl.contains("[productid]")) {
			if (productid == null) {
				Log.e("", " ProductID needed for productInfoUrl but missing. Returning null.");
				return null;
			}
			productinfourl = productinfourl.replace("[productid]", productid);
		}

		return productinfourl;
	}
}
