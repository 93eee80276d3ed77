/*
 * Writes UTF-8 text files to external storage, deletes files or directory trees, and reads an
 * input stream into a String. saveTextFile creates the target directory, writes a UTF-8 byte order
 * mark and then the text, and finally asks the media scanner to index the new path so the file
 * shows up in the device's file listings.
 */
package jp.co.velrilor.biochemifa.lumitester.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * ファイル保存しやすい版
 */
public class FileStorage {

    /**
     * 外部ストレージがマウントされた状態であるか
     *
     * @return マウントされている場合はtrue
     */
    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * ディレクトリ，ファイルを消す
     * @param delFile 削除対象
     * @return 子要素の削除に失敗した場合はfalse
     */
    private boolean deleteRecursively(File delFile){
        // A missing path counts as success. Directory contents are removed depth-first before the
        // directory itself, because File.delete only removes empty directories. If listFiles
        // returns null, the method goes straight to that delete.
        if(delFile.exists()){
            if(delFile.isFile()){
                delFile.delete();
            }else if(delFile.isDirectory()){
                File[] files = delFile.listFiles();
                if(files != null){
                    for (int i = 0; i < files.length; i++) {
                        if(!deleteRecursively(files[i])){
                            return false;
                        }
                    }
                }
                delFile.delete();
            }
        }
        return true;
    }

    /**
     * 外部ストレージ(SDカード)のパスを取得
     *
     * @return パス
     */
    public String getExternalPath(Context context, String type) {
        String path;
        // type is appended with no separator, so it should start with "/". For example, "/Docs"
        // gives the storage root plus "/Docs".
        path = Environment.getExternalStorageDirectory().getPath() + type;
        return path;
    }

    /**
     * InputStream から文字列として読み込む
     *
     * @param inputStream 入力ストリーム
     * @return 読み込んだ文字列
     */
    public String readStreamToString(InputStream inputStream) {
        int len;
        byte[] tmpBytes = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Copies the stream in 1 KB chunks until read returns -1.
            // ByteArrayOutputStream.toString decodes the result with the platform default charset.
            while ((len = inputStream.read(tmpBytes)) != -1) {
                baos.write(tmpBytes, 0, len);
            }
            baos.close();
            inputStream.close();
        } catch (IOException e) {
            // 失敗時はそれまでに読み込んだ内容を返す
        }
        return baos.toString();
    }

    public boolean deletePath(String deletePath) {
        return deleteRecursively(new File(deletePath));
    }
    /**
     * 外部ストレージのテキストファイルを保存
     *
     * @param dirPath  保存先ディレクトリ
     * @param fileName 保存ファイル名
     * @param text     保存文字列
     * @return success : true  error : false
     */
    public boolean saveTextFile(String dirPath, final String fileName, String text, final Context con) {
        boolean result = false;

        // ディレクトリが存在しない場合は作成する
        File newDir = new File(dirPath);
        // The result of mkdirs is ignored. If the directory can't be created, the FileOutputStream
        // below throws and the method returns false.
        newDir.mkdirs();

        dirPath = dirPath.concat("/" + fileName);
        // When storage isn't mounted, nothing is written and false is returned.
        if (isExternalStorageMounted()) {
            OutputStreamWriter writer = null;
            try {
                FileOutputStream fos = new FileOutputStream(dirPath);
                // The UTF-8 byte order mark is written raw before the writer wraps the stream, so
                // it appears once at the start of the file.
                byte[] bom = new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
                fos.write(bom);
                writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                writer.write(text);
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            } finally {
                if (writer != null) {
                    try {
                        // Closing flushes the writer's buffer, so a failure here means the text
                        // may be incomplete and the result becomes false.
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = false;
                    }
                }
                // The scan runs in finally, so it is requested even when writing failed. Its
                // completion callback does nothing.
                String[] type = {"*/*"};
                //Android使用端ファイルリストを更新する(更新しないとファイルが見えない場合があるため)
                MediaScannerConnection.scanFile(con, new String[]{dirPath}, type, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
            }
       }

        return result;
    }
}
