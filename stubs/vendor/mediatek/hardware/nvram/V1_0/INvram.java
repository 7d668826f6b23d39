// Stand-in for the phone's MediaTek NVRAM HIDL service (vendor.mediatek.hardware.nvram@1.0).
// On the host every NVRAM path is one file under the folder named by the system property
// "nvram.dir" (default "nvram" in the working directory), read again at each call, so a cached
// service handle follows the folder the current run has set. A file is zero-filled to the size
// asked for.
package vendor.mediatek.hardware.nvram.V1_0;

import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public interface INvram {

    /** The system property naming the folder that holds the NVRAM files. */
    String DIR_PROPERTY = "nvram.dir";

    /**
     * Answers the record as hex, two characters per byte, exactly size bytes, followed by one
     * trailing character (the C string end the service sends along).
     */
    String readFileByName(String path, int size) throws RemoteException;

    /** Stores the first size bytes of data (zero-filled if data is shorter); returns the count. */
    int writeFileByNamevec(String path, int size, ArrayList<Byte> data) throws RemoteException;

    /**
     * Always gives this one file-backed instance; a generated HIDL getService looks up the
     * registered service and throws NoSuchElementException when none is.
     */
    static INvram getService() throws RemoteException {
        return FileNvram.INSTANCE;
    }

    final class FileNvram implements INvram {
        static final FileNvram INSTANCE = new FileNvram();
        private static final char[] HEX = "0123456789ABCDEF".toCharArray();

        private FileNvram() {
        }

        /** The file that holds one NVRAM path; the path is kept whole, so each root stays apart. */
        public static File fileFor(String path) {
            String dir = System.getProperty(DIR_PROPERTY, new File("nvram").getAbsolutePath());
            return new File(dir, path.startsWith("/") ? path.substring(1) : path);
        }

        @Override
        public synchronized String readFileByName(String path, int size) throws RemoteException {
            byte[] data = new byte[size];
            try (RandomAccessFile f = open(path, size)) {
                f.readFully(data);
            } catch (IOException e) {
                throw new RemoteException("NVRAM read " + path + ": " + e);
            }
            StringBuilder sb = new StringBuilder(size * 2 + 1);
            for (byte b : data) {
                sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
            }
            return sb.append('\0').toString();
        }

        @Override
        public synchronized int writeFileByNamevec(String path, int size, ArrayList<Byte> data)
                throws RemoteException {
            byte[] bytes = new byte[size];
            for (int i = 0; i < size && i < data.size(); i++) {
                bytes[i] = data.get(i);
            }
            try (RandomAccessFile f = open(path, size)) {
                f.write(bytes);
            } catch (IOException e) {
                throw new RemoteException("NVRAM write " + path + ": " + e);
            }
            return size;
        }

        /** Opens the file, creating it and zero-filling it up to size bytes when it is shorter. */
        private static RandomAccessFile open(String path, int size) throws IOException {
            File file = fileFor(path);
            file.getParentFile().mkdirs();
            RandomAccessFile f = new RandomAccessFile(file, "rw");
            if (f.length() < size) {
                f.setLength(size);
            }
            return f;
        }
    }
}
