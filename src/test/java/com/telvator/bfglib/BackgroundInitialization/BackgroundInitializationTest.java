/*
 * Tests BackgroundInitialization.initializeSingletons with ClassDependency tasks, each keyed by
 * name and naming the keys it must follow. The assertions require that every task runs once and
 * finishes before the call returns, that order follows the named dependencies even when tasks are
 * listed out of order, and that a task which throws still lets its dependents run.
 */
package com.telvator.bfglib.BackgroundInitialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundInitializationTest
{
    /**
     * Synchronized so that adds from whichever thread runs a task are kept; order of adds is the
     * run order checked below.
     */
    private final List<String> mRan = Collections.synchronizedList(new ArrayList<String>());

    private ClassDependency task(final String key, final boolean fails, String... dependsOn)
    {
        return new ClassDependency(key, new Runnable()
        {
            @Override
            public void run()
            {
                mRan.add(key);
                if (fails)
                    throw new IllegalStateException(key + " failed");
            }
        }, dependsOn);
    }

    @Test
    public void eachTaskRunsOnceAfterTheTasksItNames()
    {
        ArrayList<ClassDependency> tasks = new ArrayList<>();
        tasks.add(task("reporting", false, "settings", "network"));
        // network both throws and is named by reporting, which is what the last assertion relies
        // on.
        tasks.add(task("network", true, "settings"));
        tasks.add(task("settings", false));
        // store names nothing, so only its single run is checked, not its position.
        tasks.add(task("store", false));

        new BackgroundInitialization().initializeSingletons(tasks);

        assertEquals("all ran before initializeSingletons returned", 4, mRan.size());
        assertEquals("each ran once", 4, new HashSet<>(mRan).size());
        assertTrue(mRan.indexOf("settings") < mRan.indexOf("network"));
        assertTrue("a failed task still lets the tasks after it run", mRan.indexOf("network") < mRan.indexOf("reporting"));
    }
}
