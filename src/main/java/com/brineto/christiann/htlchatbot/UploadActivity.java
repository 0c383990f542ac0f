package com.brineto.christiann.htlchatbot;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uploads a file from the phone into the gallery's test folder, the way MessageAdapter saves test
 * files: a PDF as <test folder>/<name>.pdf, a picture as <test folder>/<name>/<name>S.0.<ext>
 * (spaces in the name as "_"). The name is recorded as the file's description in DatabaseHelper.
 */
public class UploadActivity extends AppCompatActivity {

    private static final int REQ_CODE_PICK_FILE = 1;

    private Uri fileUri;
    private TextView txtFile;
    private EditText txtName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setCurrentTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_upload);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_upload);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        txtFile = (TextView) findViewById(R.id.txt_upload_file);
        txtName = (EditText) findViewById(R.id.txt_upload_name);
        Button btnPick = (Button) findViewById(R.id.btn_upload_pick);
        Button btnSave = (Button) findViewById(R.id.btn_upload_save);

        btnPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The types of AppConstant.FILE_EXTN
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "application/pdf"});
                startActivityForResult(intent, REQ_CODE_PICK_FILE);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFile();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            fileUri = data.getData();
            txtFile.setText(fileUri.getLastPathSegment());
        }
    }

    private void saveFile() {
        String name = txtName.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.upload_msg_no_name, Toast.LENGTH_SHORT).show();
            return;
        }
        if (fileUri == null) {
            Toast.makeText(this, R.string.upload_msg_no_file, Toast.LENGTH_SHORT).show();
            return;
        }
        String extension = getExtension(fileUri);

        File rootdir = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.folder_root));
        File mydir = new File(rootdir, getResources().getString(R.string.folder_testimages));
        if (!mydir.exists()) {
            mydir.mkdirs();
        }
        String descript = name.replace(" ", "_");
        File file;
        if (extension.equals("pdf")) {
            file = new File(mydir, descript + ".pdf");
        } else {
            File testdir = new File(mydir, descript);
            if (!testdir.exists()) {
                testdir.mkdirs();
            }
            file = new File(testdir, descript + "S.0." + extension);
        }

        try {
            copy(fileUri, file);
        } catch (IOException e) {
            file.delete();
            Toast.makeText(this, R.string.upload_msg_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // The path is the saved file, as MessageAdapter looks up a test picture's description.
        new DatabaseHelper(this).insertData(file.toString(), name);
        Toast.makeText(this, R.string.upload_msg_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * The extension from the MIME type, or from the end of the Uri when it has none.
     */
    private String getExtension(Uri uri) {
        String type = getContentResolver().getType(uri);
        if (type == null) {
            String path = uri.toString().toLowerCase();
            return path.substring(path.lastIndexOf(".") + 1);
        }
        // The picker offers only the types of AppConstant.FILE_EXTN.
        return type.equals("application/pdf") ? "pdf" : type.equals("image/png") ? "png" : "jpg";
    }

    private void copy(Uri uri, File file) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no stream for " + uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
