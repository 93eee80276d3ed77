/*
 * Shows the full license text for one catalog entry as its own screen. onCreateView inflates the
 * detail layout into the superclass's container and reads the entry index from the arguments. It
 * then sets the activity title to that entry's name and fills the text view with the raw resource
 * read line by line.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.copyright;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.NoButtonFragment;

public class CopyrightDetailsFragment extends NoButtonFragment {
    private LicenseCatalog catalog;

    /**
     * Reads the stream line by line with the platform default charset and appends a newline after
     * each line, so line endings become \n and the result ends with one. Any exception is printed
     * and the text read so far is returned, possibly empty. This includes the NullPointerException
     * from wrapping the null stream given for an unknown index.
     */
    private String readLicenseText(int index) {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = null;
        try {
            InputStream stream = catalog.openLicenseStream(getContext(), index);
            InputStreamReader streamReader = new InputStreamReader(stream);
            reader = new BufferedReader(streamReader);
            String line = null;
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(reader != null){
                try{
                    // Closing the BufferedReader also closes the wrapped reader and the resource
                    // stream.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return text.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The detail layout goes into constraintLayout, which the superclass provides, not into the
        // returned view. Even so, the lookup below searches the returned view.
        getLayoutInflater().inflate(R.layout.layout_copyright_details, constraintLayout);
        goToTab(R.color.colorWhiteTwo);
        TextView textViewCopyrightDetails = (TextView)view.findViewById(R.id.textViewCopyrightDetails);
        catalog = new LicenseCatalog();
        Bundle args = getArguments();
        // With no arguments, or when the key is missing because Bundle.getInt defaults to 0, the
        // first catalog entry is shown.
        int index = 0;
        if(args != null){
             index = args.getInt("Copyright");
        }
        // Set Title
        getActivity().setTitle(catalog.getName(index));
        // Set Text
        textViewCopyrightDetails.setText(this.readLicenseText(index));

        return view;
    }
}
