/*
 * Builds a podspec text from a directory tree and writes it to a file beside that tree. A
 * depth-tracking file visitor walks the root. Each directory below the root opens a nested subspec
 * block, and each ".m" file inside one becomes a leaf subspec that points at its source files.
 * Everything is appended to one shared static builder: first the version line and the header, then
 * the tree's blocks, then a closing "end".
 */
package com.renmeren;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public class PodspecUtility {
    /**
     * Static and never cleared, so calling main a second time in the same JVM would append a
     * second podspec after the first.
     */
    static StringBuilder podspecStringBuilder = new StringBuilder();

    public static void main(String[] args) {
        if (args.length < 2) {
            usage();
            return;
        }

        // args[1] is the tree to scan. Its parent is the project root, which is used for the
        // relative source paths and for where the output goes.
        String rootDirPath = args[1];
        System.out.println("rootDirPath" + rootDirPath);
        FileSystem fs = FileSystems.getDefault();
        Path rootPath = fs.getPath(rootDirPath);
        final Path rootProjectPath = rootPath.getParent();
        final String podVersion = args[0];
        // The header's Ruby code reads the variable "version", so this line has to come before the
        // header text.
        podspecStringBuilder.append("version = \"" + podVersion + "\";\n\n");
        podspecStringBuilder.append(podSpecHeader());
        try {
            Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {
                // The root is depth 1 and gets no block. Its children are depth 2.
                int fileTreeDepth = 0;
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)  {
                    ++fileTreeDepth;
                    System.out.println("preVisitDirectory:" + dir.toString());
                    try {
                        if (fileTreeDepth > 1) {
                            // Top-level blocks hang off "s". Deeper blocks use the parent
                            // directory's lowercased name as their receiver, and that matches the
                            // block variable opened for the parent one level up.
                            if (fileTreeDepth == 2) {
                                Path fileName = dir.getFileName();
                                if (fileName != null) {
                                    podspecStringBuilder.append(  "\n" + generatedSpaces(fileTreeDepth - 1) + "s.subspec " + "'" + fileName.toString() + "' do |" + fileName.toString().toLowerCase() + "|\n");
                                } else {
                                    System.out.println("[Warning:]" + dir.toString() + "doesn't have fileName!");
                                }
                            } else {
                                Path parent = dir.getParent();
                                if ( parent != null) {
                                    podspecStringBuilder.append(generatedSpaces(fileTreeDepth - 1) + parent.getFileName().toString().toLowerCase() + ".subspec " + "'" + dir.getFileName() + "' do |" + dir.getFileName().toString().toLowerCase() + "|\n");
                                } else {
                                    System.out.println("[Warning:]" + dir.toString() + "doesn't have parent!");
                                }
                            }

                        }
                        // The base method returns CONTINUE. The catch only exists because the base
                        // method declares IOException.
                        return super.preVisitDirectory(dir, attrs);
                    } catch (IOException e) {
                        return FileVisitResult.CONTINUE;
                    }
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc)  {
                    System.out.println("postVisitDirectory" + dir.toString());

                    try {
                        // Mirrors the depth test in preVisitDirectory, so each opened block gets
                        // exactly one "end" at the same indent.
                        if (fileTreeDepth > 1) {
                            podspecStringBuilder.append( generatedSpaces(fileTreeDepth - 1) + "end" + "\n");
                        }
                        return super.postVisitDirectory(dir, exc);
                    } catch (IOException e) {
                        return FileVisitResult.CONTINUE;
                    }  finally {
                        // Done in finally so the depth goes back down even on the exception path.
                        // Otherwise every later indent and depth test would be off.
                        --fileTreeDepth;
                    }
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)  {
                    System.out.println("visitFile" + file.toString());
                    if(file.toString().endsWith(".m")) {
                        // fileTreeDepth here is the depth of the file's own directory. The entries
                        // below are therefore indented one level deeper than that directory's
                        // header, which used depth - 1.
                        String directoryName = file.getParent().getFileName().toString();
                        String fileName = file.getFileName().toString();
                        // The name must contain "+". With none, fields has a single element and
                        // fields[1] throws, which aborts the whole walk.
                        String fields[] = fileName.split("\\+");
                        String categoryName = fields[1];
                        // drop the two-character prefix and the ".m" extension
                        categoryName = categoryName.substring(2, categoryName.length() - 2);
                        Path relativePath = rootProjectPath.relativize(file);
                        String relativePathString = relativePath.toString();
                        podspecStringBuilder.append(generatedSpaces(fileTreeDepth) + directoryName.toLowerCase() + ".subspec " + "'" + categoryName + "' do |" + categoryName.toLowerCase() + "|\n");
                        // replace the trailing "m" with a pattern matching both header and implementation
                        podspecStringBuilder.append(generatedSpaces(fileTreeDepth + 1) +categoryName.toLowerCase() +  ".source_files = '" + relativePathString.substring(0,relativePathString.length() - 1)+ "{h,m}'\n");
                        podspecStringBuilder.append(generatedSpaces(fileTreeDepth) + "end" + "\n");
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc)  {
                    System.out.println("visitFileFailed" + file.toString());
                    return FileVisitResult.CONTINUE;
                }


                // Two spaces per level. A depth of zero or less gives an empty string.
                private String generatedSpaces(int depth) {
                    StringBuilder sb = new StringBuilder("")  ;
                    if (depth > 0) {
                        while (depth-- > 0) {
                            sb.append("  ");
                        }
                    }
                    return sb.toString();
                }
            });
        } catch (IOException e) {
            System.out.println("Exception:" + e.getLocalizedMessage());
            return;
        }
        // Closes the "Pod::Spec.new do |s|" block that the header opened.
        podspecStringBuilder.append("end\n");
        // The optional third argument only adds a console dump. The file is written either way.
        if (args.length >= 3  && (args[2].equals("-v") || args[2].equals("--verbose"))) {
            System.out.println("podspec:====================\n" + podspecStringBuilder.toString());
        }
        Path podSpecPath=  rootProjectPath.resolve("JKCategories.podspec");
        try {
            // Creates or overwrites the file in the project root. getBytes() uses the platform
            // default charset.
            Files.write(podSpecPath, podspecStringBuilder.toString().getBytes());
        } catch (IOException e) {
            System.out.println("[Warning] write podspec to filesystem:\n" + e.toString());
        }
    }

    public static void usage(){
        System.out.println("java -jar PodspecUtility.jar <pod version> <absolute path> [-v | --verbose]");
    }

    /**
     * Returns the fixed opening of the spec. It leaves the outer block open and depends on a
     * "version" variable being defined earlier in the output.
     */
    public static String podSpecHeader(){
        return "Pod::Spec.new do |s|\n" +
                "  s.name         = \"JKCategories\"\n" +
                "  s.version      = version\n" +
                "  s.summary      = \"JKCategories(iOS-Categories), a collection of useful Objective-C Categories extending iOS Frameworks\"\n" +
                "  s.description      = <<-DESC\n" +
                "                       JKCategories(iOS-Categories), a collection of useful Objective-C Categories extending iOS Frameworks such as Foundation,UIKit,CoreData,QuartzCore,CoreLocation,MapKit Etc.\n" +
                "                       DESC\n" +
                "  s.homepage     = \"https://code.example/developer/JKCategories\"\n" +
                "  s.license      = { :type => \"MIT\", :file => \"LICENSE\" }\n" +
                "  s.author       = { \"author\" => \"author@mail.example\" }\n" +
                "  s.platform     = :ios, \"6.0\"\n" +
                "  s.ios.deployment_target = \"6.0\"\n" +
                "  s.requires_arc = true\n" +
                "  s.frameworks = 'Foundation', 'UIKit', 'CoreData', 'QuartzCore', 'CoreLocation', 'MapKit'\n" +
                "  s.libraries    = \"z\"\n" +
                "  s.source       = { :git => \"https://code.example/maintainer/iOS-Categories.git\", :tag => \"#{version}\" }\n" +
                "  s.source_files = \"JKCategories\", \"JKCategories/*.h\",\"JKCategories/**/*.{h,m}\"\n";

    }

}
