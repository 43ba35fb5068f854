// Stand-in for Belvedere's picked file (Zendesk file picker): its local copy.
package com.zendesk.belvedere;

import java.io.File;

public class BelvedereResult
{
    private final File mFile;

    public BelvedereResult(File file)
    {
        mFile = file;
    }

    public File getFile() { return mFile; }
}
