/*
 * Plain JUnit tests of BillingItem, without Robolectric: splitting a price string into number and
 * symbol, formatting a price back, finding items by SKU in the static item list, notifying
 * listeners of a new list, and picking the Chinese title under a Chinese default locale.
 */
package com.melrolio.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * Prices, lookups, Chinese texts and listeners of BillingItem.
 */
public class BillingItemTest {
	@Test
	public void priceIsSplitFromItsSymbolOnEitherSide() {
		BillingItem item = new BillingItem();
		item.setPrice("4.99 USD");
		assertEquals(4.99, item.getPrice(), 0);
		assertEquals("USD", item.getPriceSymbol());
		// The symbol may also come before the number, and outer spaces are trimmed: " $4.99 "
		// gives 4.99 and "$", which join back as "$4.99" with no space.
		item.setPrice(" $4.99 ");
		assertEquals(4.99, item.getPrice(), 0);
		assertEquals("$", item.getPriceSymbol());
		assertEquals("$4.99", item.getPriceAndSymbol());
		Locale before = Locale.getDefault();
		// The default locale is pinned to US, and restored in finally, since the two-decimal text
		// "4.50" is formatted with it.
		Locale.setDefault(Locale.US);
		try {
			item.setPrice(4.5, "USD");
			assertEquals("4.50 USD", item.getPriceAndSymbol());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void itemsAreFoundBySkuAndListenersHearOfChanges() {
		BillingItem gold = new BillingItem();
		gold.setSku("gold");
		BillingItem ship = new BillingItem();
		ship.setSku("ship");
		final List<String> heard = new ArrayList<String>();
		BillingItemListener listener = new BillingItemListener() {
			@Override
			public void onBillingItemsUpdate() {
				heard.add("update");
			}
		};
		BillingItem.addBillingItemListener(listener);
		// The same listener is added twice, yet one setItems call brings a single update.
		BillingItem.addBillingItemListener(listener);
		try {
			ArrayList<BillingItem> items = new ArrayList<BillingItem>(List.of(gold, ship));
			BillingItem.setItems(items);
			assertEquals(List.of("update"), heard);
			assertSame(ship, BillingItem.getBySKU("ship"));
			assertNull(BillingItem.getBySKU("none"));
			assertEquals(List.of("gold", "ship"), BillingItem.getSKUs());
		} finally {
			BillingItem.removeListener(listener);
		}
		// Once the listener is removed, setting an empty list must not reach it, so heard keeps
		// its one entry.
		BillingItem.setItems(new ArrayList<BillingItem>());
		assertEquals(1, heard.size());
	}

	@Test
	public void chineseTextsAreUsedInChinaWhenSet() {
		BillingItem item = new BillingItem();
		item.setTitle("Gold");
		item.setDescription("100 gold");
		// Only the title gets a Chinese text, so under Locale.CHINA the description stays the
		// English one.
		item.setTitle_CN("金币");
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.CHINA);
		try {
			assertEquals("金币", item.getTitle());
			assertEquals("100 gold", item.getDescription());
		} finally {
			Locale.setDefault(before);
		}
		assertEquals("Gold", item.getTitle());
	}
}
