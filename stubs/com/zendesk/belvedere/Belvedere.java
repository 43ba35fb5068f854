// Stand-in for Belvedere (Zendesk file picker): turns the files a chooser returned (one data Uri or
// a clip of several) into local files, copying content Uris into the app's cache.
package com.zendesk.belvedere;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * requestCode and resultCode are ignored, so a result with no data gives success with an empty
 * list. A content Uri that cannot be copied is left out of the results.
 */
public class Belvedere
{
    private final Context mContext;

    public Belvedere(Context context)
    {
        mContext = context;
    }

    public void getFilesFromActivityOnResult(int requestCode, int resultCode, Intent data, BelvedereCallback<List<BelvedereResult>> callback)
    {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data == null ? null : data.getClipData();
        if (clip != null)
            for (int i = 0; i < clip.getItemCount(); i++)
                uris.add(clip.getItemAt(i).getUri());
        else if (data != null && data.getData() != null)
            uris.add(data.getData());

        List<BelvedereResult> results = new ArrayList<>();
        for (Uri uri : uris)
        {
            File file = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : copyToCache(uri);
            if (file != null)
                results.add(new BelvedereResult(file));
        }
        callback.success(results);
    }

    private File copyToCache(Uri uri)
    {
        File dir = new File(mContext.getCacheDir(), "belvedere-data");
        File file = new File(dir, uri.getLastPathSegment());
        dir.mkdirs();
        try (InputStream in = mContext.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return file;
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }
}
