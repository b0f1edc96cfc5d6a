import com.allelio.FileUtil;

import java.io.File;

/**
 * Example caller: saves standard input as NAME inside FOLDER.
 * Run after the build: java -cp target/classes example/SaveInput.java FOLDER NAME &lt; input
 */
public class SaveInput {

    /**
     * Writes standard input to the file for NAME inside FOLDER and prints that file,
     * or null when the name is refused
     * @param args FOLDER and NAME
     */
    public static void main(String[] args) {
        File file = FileUtil.generateFile(new File(args[0]), args[1]);
        if (file != null)
            file = FileUtil.generateFileFromInputStream(System.in, file.getParent(), file.getName());
        System.out.println(file);
    }
}
