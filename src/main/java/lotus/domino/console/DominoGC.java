/*
 * A TimerTask that, each time it runs, asks the JVM to collect garbage and run finalization with
 * short pauses in between, reading heap use before and after. saveToFile appends text to the log
 * file path given at construction.
 */
package lotus.domino.console;

import java.io.FileWriter;
import java.io.IOException;
import java.util.TimerTask;

class DominoGC extends TimerTask {
    String gcLogFile;

    public DominoGC(String gcLogFile) {
        this.gcLogFile = gcLogFile;
    }

    public void run() {
        long usedBeforeGC = getUsedMemory();
        gc();
        long usedAfterGC = getUsedMemory();
    }

    // return used memory
    public long getUsedMemory() {
        // Used heap is allocated minus free: for example 64 MB total with 20 MB free gives 44 MB.
        return Runtime.getRuntime().totalMemory()
                - Runtime.getRuntime().freeMemory();
    }

    // for getting the Garbage Collector to run.
    private void gc() {
        try {
            for (int i = 0; i < 1; i++) {
                System.gc();
                // The 50 ms pauses give collection and finalization time to take effect; any
                // exception, including interruption of the sleep, is ignored.
                Thread.currentThread().sleep(50);
                System.runFinalization();
                Thread.currentThread().sleep(50);

            }

        } catch (Exception exc) {

        }
    }

    public void saveToFile(String message) {
        // Opened in append mode and closed by try-with-resources; write failures are ignored, so
        // logging never stops the task.
        try (FileWriter fw = new FileWriter(DominoGC.this.gcLogFile,
                    true)) {// True = append file
            fw.write(message);
        } catch (IOException iox) {

        }
    }

}
