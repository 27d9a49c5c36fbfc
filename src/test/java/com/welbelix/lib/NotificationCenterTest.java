package com.welbelix.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class NotificationCenterTest {

    @Test
    public void removeThenAddDeliversOnceWithUserInfo() {
        final List<Object> got = new ArrayList<>();
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                got.add(arg);
            }
        };
        NotificationCenter center = NotificationCenter.defaultCenter();
        center.addObserver("test_updated", observer);
        for (int i = 0; i < 3; i++) {
            center.removeObserver("test_updated", observer);
            center.addObserver("test_updated", observer);
        }
        Object info = Collections.singletonMap("k", "v");
        center.postNotification("test_updated", info);
        center.postNotification("other", null);
        center.removeObserver("test_updated", observer);
        center.postNotification("test_updated", null);
        assertEquals(Collections.singletonList(info), got);
    }
}
