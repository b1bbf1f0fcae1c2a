/*
 * Tests PodspecUtility.main end to end. Each test builds a small tree of empty category files in a
 * JUnit temporary folder, runs main with a version and a path, and checks what it prints and which
 * podspec file it writes. Standard output is swapped for an in-memory buffer before each test and
 * put back after it. The helper run clears both that buffer and the utility's static builder, so
 * one test's text never leaks into another.
 */
package com.renmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PodspecUtilityTest {
    /**
     * The rule gives each test a fresh folder and deletes it afterwards, so no written podspec
     * survives from one test into the next.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream originalOut;

    @Before
    public void captureOutput() {
        originalOut = System.out;
        // Autoflush is on so every printed line is already in the buffer when run reads it.
        System.setOut(new PrintStream(output, true));
    }

    @After
    public void restoreOutput() {
        // Putting the saved stream back keeps later tests and the runner printing to the real
        // console.
        System.setOut(originalOut);
    }

    // main keeps its text in a static builder, as a one-run program does, so each call starts it empty.
    private String run(String... args) {
        PodspecUtility.podspecStringBuilder.setLength(0);
        output.reset();
        PodspecUtility.main(args);
        return output.toString();
    }

    private File[] podspecFiles() {
        // Only the top level of the temporary folder is searched, so the podspec is expected
        // beside Cats, not inside it.
        return temporaryFolder.getRoot().listFiles((dir, name) -> name.endsWith(".podspec"));
    }

    // Cats/Cats.h, Cats/Foundation/NSString/NSString+JKBase64.{h,m} and Cats/UIKit/UIView+JKFrame.m
    private File categoriesRoot() throws IOException {
        File root = temporaryFolder.newFolder("Cats");
        File nsString = new File(root, "Foundation/NSString");
        File uiKit = new File(root, "UIKit");
        // mkdirs also creates the intermediate Foundation folder; if either call fails, the
        // fixture aborts here.
        assertTrue(nsString.mkdirs() && uiKit.mkdirs());
        for (File file : new File[] {new File(root, "Cats.h"), new File(nsString, "NSString+JKBase64.h"),
                new File(nsString, "NSString+JKBase64.m"), new File(uiKit, "UIView+JKFrame.m")}) {
            assertTrue(file.createNewFile());
        }
        return root;
    }

    private static long countLines(String text, String regex) {
        // matches needs the whole line to fit, so "  end" counts for " *end" but a line that only
        // contains "end" does not.
        return text.lines().filter(line -> line.matches(regex)).count();
    }

    @Test
    public void generateWritesOneSubspecPerFolderAndCategoryBesideTheRoot() throws IOException {
        run("1.2.3", categoriesRoot().getAbsolutePath());

        File[] written = podspecFiles();
        assertEquals(1, written.length);
        String podspec = new String(Files.readAllBytes(written[0].toPath()));
        assertTrue(podspec.startsWith("version = \"1.2.3\";\n\n" + PodspecUtility.podSpecHeader()));
        assertTrue(podspec.contains("\n  s.subspec 'Foundation' do |foundation|\n"));
        assertTrue(podspec.contains("\n  s.subspec 'UIKit' do |uikit|\n"));
        assertTrue(podspec.contains("\n    foundation.subspec 'NSString' do |nsstring|\n"));
        // The expected subspec name drops the class and the "+JK" prefix, so NSString+JKBase64
        // becomes Base64.
        assertTrue(podspec.contains("\n      nsstring.subspec 'Base64' do |base64|\n"
                + "        base64.source_files = 'Cats/Foundation/NSString/NSString+JKBase64.{h,m}'\n"
                + "      end\n"));
        // Only UIView+JKFrame.m exists, yet the expected pattern still lists {h,m}.
        assertTrue(podspec.contains("\n    uikit.subspec 'Frame' do |frame|\n"
                + "      frame.source_files = 'Cats/UIKit/UIView+JKFrame.{h,m}'\n"
                + "    end\n"));
        // Pod::Spec.new, two top folders, one nested folder and two categories: Cats.h gets nothing.
        assertEquals(6, countLines(podspec, ".* do \\|\\w+\\|"));
        // Every do block needs exactly one end, so the two counts must agree.
        assertEquals(6, countLines(podspec, " *end"));
        assertTrue(podspec.endsWith("  end\nend\n"));
    }

    @Test
    public void verboseFlagPrintsThePodspec() throws IOException {
        String root = categoriesRoot().getAbsolutePath();
        for (String flag : new String[] {"-v", "--verbose"}) {
            String printed = run("1.0.0", root, flag);
            // The flag doubles as the failure message, which shows whether -v or --verbose broke.
            // After the run, the builder still holds the podspec text that should have been
            // printed.
            assertTrue(flag, printed.contains("podspec:====================\n"
                    + PodspecUtility.podspecStringBuilder));
        }
        assertFalse(run("1.0.0", root).contains("podspec:===="));
    }

    @Test
    public void fewerThanTwoArgumentsPrintUsageAndWriteNothing() {
        // A single argument is below the two required ones, so only the usage line is printed.
        assertEquals("java -jar PodspecUtility.jar <pod version> <absolute path> [-v | --verbose]\n",
                run("1.0.0"));
        assertEquals(0, podspecFiles().length);
    }

    @Test
    public void unwritableParentPrintsTheWriteWarning() throws IOException {
        File regularFile = temporaryFolder.newFile("notAFolder");

        // The parent of Cats is a regular file, so nothing can be written there, and main only
        // reports a warning.
        String printed = run("1.0.0", new File(regularFile, "Cats").getAbsolutePath());

        assertTrue(printed.contains("[Warning] write podspec to filesystem:"));
        assertEquals(0, podspecFiles().length);
    }
}
