/*
 * Tests the Resources helpers that turn car types, disc radii and service orders into display
 * text, using Settings' service list as their lookup.
 */
package ru.quarorel.carwasheradministration.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.quarorel.carwasheradministration.settings.Settings;
import ru.washermobile.Common;
import ru.washermobile.Common.CarType;
import ru.washermobile.Common.DiscRadius;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void forgetServices() {
        // Settings keeps the service list after the test, so it is cleared for the tests that
        // follow.
        Settings.setService(null);
    }

    @Test
    public void carTypesAndRadiiNameTheirOwnValue() {
        String[] cars = {"Класс A", "Класс C", "Класс D", "Класс E", "Кроссовер", "Внедорожник", "Микроавтобус"};
        for (CarType car : CarType.values()) assertEquals(cars[car.ordinal()], Resources.getCarType(car, context));
        for (DiscRadius r : DiscRadius.values())
            assertEquals(r == DiscRadius.NO_RADIUS ? "" : r.name() + "\"", Resources.getDiscR(r, context));
        assertEquals("", Resources.getCarType(null, context));
        assertEquals("", Resources.getDiscR(null, context));
    }

    private static Common.ServiceOrder order(int id, int amount) {
        return Common.ServiceOrder.newBuilder().setId(id).setAmount(amount).build();
    }

    @Test
    public void servicesOfAnOrderAreListedByIdWithAmounts() {
        List<Common.ServiceOrder> orders = Arrays.asList(order(12, 4), order(99, 1), order(11, 2));
        // Before any service list is set, no name is found and the text is empty.
        assertEquals("", Resources.getWash(orders));
        Settings.setService(Arrays.asList(
                Common.Service.newBuilder().setId(11).setName("Шиномонтаж").setType(2).build(),
                Common.Service.newBuilder().setId(12).setName("Балансировка").setType(2).build()));
        // Names follow the orders' order, 12 then 11, skipping id 99, which has no known service;
        // each name is followed by ", ".
        assertEquals("Балансировка, Шиномонтаж, ", Resources.getWash(orders));
        // getWeel adds " X" and the amount, so id 12 with amount 4 gives "Балансировка X4".
        assertEquals("Балансировка X4, Шиномонтаж X2, ", Resources.getWeel(orders));
    }
}
