package com.quameno.util;

import android.util.Log;
import android.util.Xml;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.setting.CategorySetting;
import com.quameno.application.setting.VirtualProductSetting;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.GeneralData;
import com.quameno.bussinesslayer.Product;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlSerializer;

/**
 * Everything happens in the constructor. It reads the project list and the configured categories,
 * merges them, drops categories without products, and writes carousel.xml in the config folder.
 */
public class CarouselXMLBuilder {
	final String CATEGORIES = "categories";
	final String CATEGORY = "category";
	final String SUBCATEGORY = "sub-category";
	final String VIRTUALCATEGORY = "virtual-category";
	final String NAME = "name";
	final String IMAGE = "image";
	final String TITLE = "title";
	final String DESCRIPTION = "description";
	final String INFO_URL = "info-url";
	final String ALLOWED_URL = "allowed-url";
	final String PRODUCTS = "products";
	final String PRODUCT = "product";
	final String PRODUCT_IMAGE = "image";
	final String EXPIRATION_DATE = "expiration-date";
	final String START_DATE = "start-date";
	private BussinessClass businessClass;
	
	/**
	 * One type serves top-level, sub- and virtual categories. The flags decide which XML element
	 * is written.
	 */
	private class Category {
		public String name;
		public String title;
		public String image;
		public String description;
		public String info_url;
		public String allowed_info_url;
		public String expiration_date;
		public String start_date;
		public boolean isSubcategory;
		public boolean isVirtualCategory;
		public String categoryPath;		// this is only used internally
		public ArrayList<VirtCatProduct> products;
		public ArrayList<Category> subcategories;
	}
	
	private class VirtCatProduct {
		String product_id;
		String image;
	}
		
	
	public CarouselXMLBuilder(){
		// The project-list structure must exist before the config loop, which looks categories up
		// in it and fills in their display fields.
		businessClass = new BussinessClass();
		// Iterate through Categories from config file
		ArrayList<Category> categoriesFinal = new ArrayList<CarouselXMLBuilder.Category>();
		// Also used for subcategory population
		ArrayList<Category> productListCategories = buildCategoryStructureFromProductlist(); 
		
		ArrayList<CategorySetting> configCategoryList = ApplicationMgr.getInstance().getConfigCategories();
		for (CategorySetting configCategory: configCategoryList){
			// Save-your-memories categories are recognised by type, whereas virtual ones are
			// recognised by name.
			if (configCategory.getType().equalsIgnoreCase("saveyourmemories")){
				// only added if the current country has save-your-memories products
				if (enableSaveYourMemories()) {
			        Category category = new Category();
			        category.name = configCategory.getName();
			        category.description = configCategory.getDescription();
			        category.image = configCategory.getImage();
			        category.title = configCategory.getTitle();
			        category.info_url = configCategory.getInfoUrl();
			        category.allowed_info_url = configCategory.getAllowedUrl();
			        categoriesFinal.add(category);
				}
			}
			else if ("virtual".equalsIgnoreCase(configCategory.getName())) {
				Category category = new Category();
				category.name = configCategory.getName();
				category.title = configCategory.getTitle();
				category.image = configCategory.getImage();
				category.description = configCategory.getDescription();
				category.info_url = configCategory.getInfoUrl();
				category.allowed_info_url = configCategory.getAllowedUrl();
				category.start_date = configCategory.getStartDate();
				category.expiration_date = configCategory.getExpirationDate();
				category.isVirtualCategory = true;
				// Extract virtual products
				if (configCategory.getVirtualProducts() != null && configCategory.getVirtualProducts().size() > 0) {
					category.products = new ArrayList<CarouselXMLBuilder.VirtCatProduct>();
					for (VirtualProductSetting product: configCategory.getVirtualProducts()) {
						VirtCatProduct virtCatProduct = new VirtCatProduct();
						virtCatProduct.image = product.getImage();
						virtCatProduct.product_id = product.getProductId();
						category.products.add(virtCatProduct);
					}
				}
				// Only add virtual category if there are products in it
				if (category.products != null && category.products.size() > 0) {
					categoriesFinal.add(category);
				}
			}
			else {
				// configCategory is not "saveyourmemories" or "virtual" so its probably a product category
				Category productCategory = getCategoryFromProductList(productListCategories, configCategory.getName());
				// no project containing the configured category -> skip category
				if (productCategory == null) {
					// Config names that match no project-list category or subcategory are skipped
					// entirely.
					continue;
				}
				// project list category found in config
				productCategory.title = configCategory.getTitle();
				productCategory.image = configCategory.getImage();
				productCategory.description = configCategory.getDescription();
				productCategory.info_url = configCategory.getInfoUrl();
				productCategory.allowed_info_url = configCategory.getAllowedUrl();
				// The subcategory found here is the same object held in its parent's subcategories
				// list, so setting these fields also updates the entry that is later written under
				// the parent.
				if (!productCategory.isSubcategory) {
					// subcategory is not added as its own category at the top level
					categoriesFinal.add(productCategory);
				}
			}
		}
		// Iterate categories after product list population to see if there are subcategories
		// We don't allow categories with more than one sublevel in our carousel (i.e. subsubcategories)
		ArrayList<Category> invalidCategories = new ArrayList<Category>();
		// Only top-level categories are in this list, so subcategories are checked through their
		// parents. Removal is deferred to the loop below because this list is being iterated.
		for (Category category: categoriesFinal) {
			if (category.subcategories != null && category.subcategories.size() > 0) {
				// Keep the old subcategories list to iterate through while filling a new target list
				ArrayList<Category> sourceCategoryList = category.subcategories;
				// Replace old subcategory list with empty one
				category.subcategories = new ArrayList<Category>();
				// Go through subcategories list in config to add them in the right order to the final list
				for (CategorySetting configCategory: configCategoryList) {
					for (Category subCategory: sourceCategoryList) {
						if (configCategory.getName().equalsIgnoreCase(subCategory.name)) {
							// Now check if this subcategory should be included in the subcategory list
							if (hasCategoryProducts(subCategory)) {
								category.subcategories.add(subCategory);
								break;
							}
							// Invalid subcategory -> not added to category
						}
					}
				}
				// A parent whose subcategories were all dropped is removed, even if products are
				// filed directly under it.
				if (category.subcategories.size() < 1) {
					// subcategories list is now empty, consider this one to not be a valid category (it may however contain products!)
					invalidCategories.add(category);
				}
			}
			// checking if this is a valid category for our carousel
			else if (!hasCategoryProducts(category) && !"saveyourmemories".equalsIgnoreCase(category.name)) {
				// consider this category to be invalid as it does not have any products
				// we don't remove it here as we are actually running via the category list
				invalidCategories.add(category);
			}
		}
		// remove all categories with no products or without any subcategory with products
		for (Category invalidCategory: invalidCategories) {
			categoriesFinal.remove(invalidCategory);
		}
		writeXml(categoriesFinal);
	}
	
	private boolean hasCategoryProducts(Category category) {
		// The virtual check has a side effect: unknown product ids are pruned from the category
		// before it is written.
		if ("virtual".equalsIgnoreCase(category.name)) {
			return cleanupProductsFromVirtualCategoryAndCheckIfValid(category);
		}
		else {
			String catName = category.name; 
			
			ArrayList<Product> productsForCategoryArray = businessClass.productList_GetProduct(catName);

		    // A category counts as having products only when grouping its products yields at least
		    // one entry.
		    return businessClass.productList_GetGroupProduct(productsForCategoryArray).size() != 0;
		}
	}
	
	/**
	 * This mutates category.products. Ids not present in the current product list are removed,
	 * compared as strings against String.valueOf of each product id. It returns whether any
	 * product remains.
	 */
	private boolean cleanupProductsFromVirtualCategoryAndCheckIfValid(Category category) {
		// Get all product ids from the product list
		if (category.products != null && category.products.size() > 0) {
			ArrayList<String> productIds = new ArrayList<String>();
			for (Product product: ApplicationMgr.getInstance().getProductList()) {
				productIds.add(String.valueOf(product.getProductId()));
			}
			ArrayList<VirtCatProduct> removeFromVirtualCategory = new ArrayList<CarouselXMLBuilder.VirtCatProduct>();
			for (VirtCatProduct virtProduct: category.products) {
				if (!productIds.contains(virtProduct.product_id)) {
					removeFromVirtualCategory.add(virtProduct);
				}
			}
			// remove all products from virtual category that don't exist in the product list
			category.products.removeAll(removeFromVirtualCategory);
		}
		// Now, we check if the virtual category still contains products
		return category.products != null && category.products.size() > 0;
	}
	
	
	private Category getCategoryFromProductList(ArrayList<Category> projectListCategories,
			String configCategoryName) {
		// A null or empty list, or a null or empty name, yields null, and the caller then skips
		// the category.
		if (projectListCategories == null || projectListCategories.size() < 1 ||
			 configCategoryName == null || "".equals(configCategoryName)) {
			return null;
		}
		for (Category category: projectListCategories) {
			if (configCategoryName.equalsIgnoreCase(category.name)) {
				// config category is the same as a project list category
				return category;
			}
			// check subcategories
			else {
				// The search goes only one level below each top-level category, matching the
				// two-level structure built from the project list.
				if (!category.isSubcategory && category.subcategories != null && category.subcategories.size() > 0) {
					for (Category subcategory: category.subcategories) {
						if (configCategoryName.equalsIgnoreCase(subcategory.name)) {
							return subcategory;
						}
					}
				}
			}
		}
		// current configCategory is no supported category in the projectList
		return null;
	}


	private boolean enableSaveYourMemories() {
		ArrayList<String> saveYourMemos = ApplicationMgr.getInstance().getCurrentCountryValue().getSaveYourMemoriesProducts();
		// Save-your-memories is offered only when the current country lists at least one such
		// product.
		return saveYourMemos != null && saveYourMemos.size() != 0;
	}
	
	/*********************************************************/
	//Write the XML file
	private boolean writeXml(ArrayList<Category> categories)
	{
		// With nothing to write, any existing carousel.xml is left unchanged.
		if(categories == null || categories.size() < 1) { return false; }

		String filePath = Constants.ROOT_FOLDER_FILE + ApplicationMgr.getInstance().getGeneralData().getConfigFolder() + "/carousel.xml";
		try
		{
			
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			
			//Enable indented output
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			
			//Set writer
			serializer.setOutput(writer);
			
			// startDocument is never called, so the output has no XML declaration. endDocument
			// below closes any tags still open.
			serializer.startTag(null, CATEGORIES);
			
			if(!writeXmlCategories(serializer, categories))
			{
				return false;
			}
			
			//Close the output
			serializer.endTag(null, CATEGORIES);
			serializer.endDocument();
			
			//Flush the writer
			serializer.flush();
						
			File carouselFile = new File(filePath);
			FileOutputStream fos = new FileOutputStream(carouselFile);
			// The whole document is built in memory before the file is opened, so a serializer
			// error never truncates an existing file. The bytes use the platform default charset.
			try {
				fos.write(writer.toString().getBytes());
			} finally {
				fos.close();
			}
			
			return true;
		}
		catch(FileNotFoundException fileException)
		{
			//Print
			Log.e("CarouselXMLBuilder", "Could not write XML file " + (filePath == null? "": filePath));
			
			//Print trace
			fileException.printStackTrace();
			
			//Return
			return false;
		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(IllegalStateException b)
		{
			b.printStackTrace();
			return false;
		}
		catch(IOException f)
		{
			f.printStackTrace();
			return false;
		}
	}
	
	private boolean writeXmlCategories(XmlSerializer serializer, ArrayList<Category> categories)
	{
		for(Category category: categories)
		{
			if(!writeXmlCategory(serializer, category))
			{
				return false;
			}
		}
		
		return true;
	}
	
	private boolean writeXmlCategory(XmlSerializer serializer, Category category)
	{
		try 
		{
			// The element name depends on the flags: virtual-category takes precedence over
			// sub-category, and category is the default. Empty or null fields produce no element.
			if(category.isVirtualCategory) {
				if (category.products == null || category.products.size() < 1) {
					// Returning true skips only this category, and the remaining categories are
					// still written.
					Log.e("CarouselXmlBuilder", "Virtual category " + category.title + " has NO products! Skipping!");
					return true;
				}				
				serializer.startTag(null, VIRTUALCATEGORY);
			}
			else if (category.isSubcategory) {
				serializer.startTag(null, SUBCATEGORY);
			}
			else {
				serializer.startTag(null, CATEGORY);
			}
			
			if(category.name != null && !"".equals(category.name))
			{
				serializer.startTag(null, NAME);
					serializer.text(category.name);
				serializer.endTag(null, NAME);
			}
			
			if(category.image != null && !"".equals(category.image))
			{
				serializer.startTag(null, IMAGE);
				serializer.text(category.image);
				serializer.endTag(null, IMAGE);
			}
			
			if(category.title != null && !"".equals(category.title))
			{
				serializer.startTag(null, TITLE);
				serializer.text(category.title);
				serializer.endTag(null, TITLE);
			}
			
			if(category.description != null && !"".equals(category.description))
			{
				serializer.startTag(null, DESCRIPTION);
				serializer.text(category.description);
				serializer.endTag(null, DESCRIPTION);
			}
			
			if(category.info_url != null && !"".equals(category.info_url))
			{
				serializer.startTag(null, INFO_URL);
				serializer.text(category.info_url);
				serializer.endTag(null, INFO_URL);
			}
			
			if(category.allowed_info_url != null && !"".equals(category.allowed_info_url)) {
				serializer.startTag(null, ALLOWED_URL);
				serializer.text(category.allowed_info_url);
				serializer.endTag(null, ALLOWED_URL);
			}
			
			if(category.start_date != null && !"".equals(category.start_date))
			{
				serializer.startTag(null, START_DATE);
				serializer.text(category.start_date);
				serializer.endTag(null, START_DATE);
			}
			
			if(category.expiration_date != null && !"".equals(category.expiration_date))
			{
				serializer.startTag(null, EXPIRATION_DATE);
				serializer.text(category.expiration_date);
				serializer.endTag(null, EXPIRATION_DATE);
			}
			
			if(category.isVirtualCategory) {
				serializer.startTag(null, PRODUCTS);
				for (VirtCatProduct product: category.products) {
					serializer.startTag(null, PRODUCT);
					// Each product is written as its id text, with the image as an attribute.
					serializer.attribute(null, PRODUCT_IMAGE, product.image);
					serializer.text(product.product_id);
					serializer.endTag(null, PRODUCT);
				}
				serializer.endTag(null, PRODUCTS);
				serializer.endTag(null, VIRTUALCATEGORY);
			}
			else if (category.isSubcategory) {
				serializer.endTag(null, SUBCATEGORY);
			}
			else {
				// category has subcategories
				if (category.subcategories != null && category.subcategories.size() > 0) {
					for (Category subcategory: category.subcategories) {
						// Subcategories are nested inside the parent's category element, before it
						// is closed.
						writeXmlCategory(serializer, subcategory);
					}
				}
				serializer.endTag(null, CATEGORY);
			}
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	private ArrayList<Category> buildCategoryStructureFromProductlist() {
		ArrayList<Category> productCategories = new ArrayList<CarouselXMLBuilder.Category>();
		GeneralData data = ApplicationMgr.getInstance().getGeneralData();
		String projectListPath =  Constants.ROOT_FOLDER_FILE + data.getConfigFolder()+ "/projectList.txt";
		String[] projectListLines = FileUtils.readFileString(projectListPath).split("\n"); 
		for (String line: projectListLines) {
			// continue processing if no displaycategory value present
			if (!line.contains("displaycategory") || line.split("=").length <= 1) {
				// nothing to do for empty or invalid line in projects list
				continue;
			}
			// For example, "displaycategory=Cards::Birthday" gives the path "cards::birthday",
			// parent "cards" and child "birthday". Names are lower-cased here and matched
			// case-insensitively everywhere else.
			String categoryPath = line.split("=")[1].toLowerCase();
			String parentName = null;
			String childName = null;
			if (categoryPath.contains("::")) {
				parentName = categoryPath.split("::")[0];
				// currently we do NOT support any deeper levels!
				childName = categoryPath.split("::")[1];
			}
			else {
				parentName = categoryPath;
			}
			
			// check if categoryPath is already contained
			Category parentCategory = null;
			for (Category existingCategory: productCategories) {
				if (existingCategory.name.equalsIgnoreCase(parentName)) {
					parentCategory = existingCategory;
					break;
				}
			}
			// category is not already present in product category list
			if (parentCategory == null) {
				parentCategory = new Category();
				parentCategory.name = parentName;
				// Every parent gets an empty list up front, so the subcategory loop below and the
				// config lookup never see null for project-list parents.
				parentCategory.subcategories = new ArrayList<CarouselXMLBuilder.Category>();
				productCategories.add(parentCategory);
			}
			
			// now deal with sub category
			if (childName != null) {
				Category subCategory = null;
				for (Category existingSubCategory: parentCategory.subcategories) {
					if (existingSubCategory.name.equalsIgnoreCase(childName)) {
						subCategory = existingSubCategory;
						break;
					}
				}
				// add subcategory to parent
				if (subCategory == null) {
					subCategory = new Category();
					subCategory.name = childName;
					// categoryPath is set only on subcategories and is read only by printCategory.
					subCategory.categoryPath = categoryPath;
					subCategory.isSubcategory = true;
					parentCategory.subcategories.add(subCategory);
				}
			}
		}

		return productCategories;
	}
	
	/**
	 * Logs one line per category at verbose level, indenting each level by two more spaces.
	 */
	private void printCategory(Category category, String indentation) {
		Log.v("CarouselXMLBuilder", indentation + category.title + ": " + category.name + " (" + category.categoryPath + ")");
		if (category.subcategories != null && category.subcategories.size() > 0) {
			// increase indentation
			indentation += "  ";
			// print subcategories
			for (Category subcategory: category.subcategories) {
				printCategory(subcategory, indentation);
			}
		}
	}	
}
