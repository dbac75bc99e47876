// Stand-in for android.test.AndroidTestCase, which the android-all jar lacks: the base of the
// library's first JUnit 3 tests, on the test class path only.
package android.test;

import junit.framework.TestCase;

/**
 * Empty here; Android's AndroidTestCase also gives each test a Context through getContext and
 * setContext.
 */
public abstract class AndroidTestCase extends TestCase
{
}
