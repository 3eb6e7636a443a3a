/*
 * Checks the Utils helpers against the seeded store: category and phrase lookups, id lists in sort
 * order, addPhrase inserting then updating, reading a file, and the two title comparators. Each
 * test seeds the app first with startSeeded().
 */
package com.zaltara.talknow;

import static com.zaltara.talknow.AppDriver.startSeeded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/**
	 * Keeps only each phrase's title, in list order, for comparison.
	 */
	private static List<String> titles(List<Phrase> phrases) {
		List<String> titles = new ArrayList<String>();
		for (Phrase phrase : phrases) {
			titles.add(phrase.getTitle());
		}
		return titles;
	}

	@Test
	public void phraseStoreCallsAnswerFromTheStore() throws Exception {
		startSeeded();
		List<String> categories = new ArrayList<String>();
		for (Category category : Utils.getAllCategories("_id")) {
			categories.add(category.getCategory());
		}
		// In _id order the General category is stored as __defaultButtons__.
		assertEquals(Arrays.asList("__defaultButtons__", "Food", "Feelings"), categories);
		// Seeded Food has an empty title and an unknown category gives null.
		assertEquals("", Utils.getCategory("Food").getTitle());
		assertNull(Utils.getCategory("Pets"));
		assertEquals("Food", Utils.getPhrase("Food").getCategory());
		assertEquals("I am tired.", Utils.getPhrase("Feelings", "Tired").getPhrase());

		// getPhrases returns titles in sorted order.
		assertEquals(Arrays.asList("Apple", "Bread", "Water"), titles(Utils.getPhrases("Food")));
		assertEquals(11, Utils.getAllPhrases().size());
		// Every phrase row has one id in the list.
		assertEquals(AppDriver.rowCount(), Utils.getAllPhraseIds().size());

		// Sorted by "created", the ids come in title order; another sort keeps the query's order.
		assertEquals(Arrays.asList(AppDriver.id("Food", "Apple"), AppDriver.id("Food", "Bread"),
				AppDriver.id("Food", "Water")).toString(),
				Utils.getCategoryPhrasesById("Food").subList(0, 3).toString());
		// Sorting by _id puts Water second.
		assertEquals(AppDriver.id("Food", "Water"), Utils.getCategoryPhrasesById("Food", "_id").get(1));

		assertArrayEquals("abc".getBytes("UTF-8"), Utils.readFile(AppDriver.write("talknow/x.txt", "abc").getPath()));
	}

	@Test
	public void addPhraseInsertsOnceThenUpdates() throws Exception {
		startSeeded();
		int rows = AppDriver.rowCount();
		// The first add returns true and inserts; the repeat returns false and adds no row.
		assertTrue(Utils.addPhrase("Pets", "Dog"));
		assertFalse(Utils.addPhrase("Pets", "Dog"));
		assertEquals(rows + 1, AppDriver.rowCount());
	}

	@Test
	public void comparatorsOrderByUpperCasedTitleThenRawTitle() throws Exception {
		startSeeded();
		Utils.addPhrase("Pets", "dog");
		Utils.addPhrase("Pets", "Dog");
		Utils.addPhrase("Pets", "cat");
		List<Phrase> phrases = Utils.getPhrases("Pets");
		phrases.sort(Utils.PhraseTitleComparator);
		// Upper-cased, CAT comes before DOG; Dog and dog tie, so the raw title decides and 'D'
		// (68) comes before 'd' (100).
		assertEquals(Arrays.asList("cat", "Dog", "dog"), titles(phrases));

		List<Category> categories = Utils.getAllCategories("_id");
		categories.sort(Utils.CategoryTitleComparator);
		// '_' (95) sorts after upper-cased letters such as 'F' (70), so __defaultButtons__ comes
		// last of the three.
		assertEquals("Feelings", categories.get(0).getCategory());
		assertEquals("__defaultButtons__", categories.get(2).getCategory());
	}
}
