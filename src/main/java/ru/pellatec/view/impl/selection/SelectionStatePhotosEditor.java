package ru.pellatec.view.impl.selection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ru.cyneza.photos.PhotoKey;
import ru.cyneza.photos.PhotoServiceV5;
import ru.pellatec.impl.database.Geoobject;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.WorldOffset;

/**
 * Loads the photos of the selected geoobject for the info card, off the UI thread: the thumbnail
 * of the first, then the others, under the key an upload from this selection is stored at. They
 * are handed to the selection on the UI thread; with the service unreachable the selection keeps
 * none.
 */
public class SelectionStatePhotosEditor {

    public void edit(final SelectionState state) {
        Geoobject geoobject = state.getSelectedGeoobject();
        if (geoobject == null || state.getBasePointX() == null) return;
        PhotoKey key = new PhotoKey(geoobject.getId(), state.getBasePointX() + WorldOffset.x(),
                state.getBasePointY() + WorldOffset.y());
        final List<Bitmap> photos = new ArrayList<>();
        try {
            PhotoServiceV5 service = Configuration.getPhotoServiceV5(Configuration.getChosenTown().getTownId());
            int count = service.getPhotoCount(key);
            for (int i = 0; i < count; i++) {
                InputStream stream = new URL(i == 0 ? service.getPhotoThumbnail(key) : service.getPhoto(key, i)).openStream();
                Bitmap photo = BitmapFactory.decodeStream(stream);
                stream.close();
                if (photo != null) photos.add(photo);
            }
        } catch (Exception e) {
            Log.w(SelectionStatePhotosEditor.class.getSimpleName(), "photos not loaded", e);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                state.setPhotos(photos);
            }
        });
    }
}
