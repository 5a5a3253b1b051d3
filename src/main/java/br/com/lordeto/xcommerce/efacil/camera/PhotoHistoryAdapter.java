/*
 * Builds the rows of the photo history list. Each row shows a thumbnail that Picasso loads from
 * the photo's file path, a green or red camera icon and a label chosen from the item's recognition
 * status string, and the date the photo was taken as dd/MM/yyyy. Rows are recycled: a newly
 * inflated row stores a ViewHolder in its tag, so getView inflates and looks up views only when
 * the list passes no reusable row. Only the success status counts as identified in both status
 * mappings.
 */
package br.com.lordeto.xcommerce.efacil.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lordeto.xcommerce.efacil.R;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class PhotoHistoryAdapter extends ArrayAdapter<PhotoHistoryModel> {
  public PhotoHistoryAdapter(final Context context,
                             final int resource,
                             final List<PhotoHistoryModel> objects) {
    super(context, resource, objects);
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
    View rowView = convertView;
    // Inflate and inject only when the list has no row to reuse; a reused row already carries its
    // ViewHolder in its tag, which is read below.
    if (rowView == null) {
      final LayoutInflater inflater =
          LayoutInflater.from(getContext());
      rowView = inflater.inflate(R.layout.in_list_photo_history, parent, false);
      final ViewHolder holder = new ViewHolder(rowView);
      rowView.setTag(holder);
    }

    final PhotoHistoryModel photoHistoryModel = getItem(position);
    final ViewHolder holder = (ViewHolder) rowView.getTag();

    final Picasso picasso = Picasso.with(getContext());
    picasso.setLoggingEnabled(true);
    // fit() decodes to the ImageView's measured size and centerCrop fills it. Picasso cancels any
    // earlier request on the same ImageView, so a recycled row does not get an older row's image.
    picasso.load(new File(photoHistoryModel.absFilePath))
            .fit().centerCrop()
            .into(holder.imageView);
    // A null or unknown status still gets a result here, because the constants' equals returns
    // false for null and both helpers fall through to their last branch.
    holder.camIcon.setImageResource(recognitionStatusToDrawableResource(photoHistoryModel.recognitionStatus));
    holder.recognitionStatusLabel.setText(recognitionStatusToDescriptionLabel(photoHistoryModel.recognitionStatus));
    // The model's constructor always sets taken, falling back to the current time. A new formatter
    // is built for each row and uses the default locale.
    holder.dateLabel.setText(new SimpleDateFormat("dd/MM/yyyy").format(photoHistoryModel.taken));

    return rowView;
  }


  /**
   * Only RECONHECIDO_SUCESSO maps to the identified label; in-progress, failed, unknown and
   * missing statuses all show the not-identified label.
   */
  private String recognitionStatusToDescriptionLabel(final String recognitionStatus) {
    if (PhotoHistoryModel.RECONHECENDO_IMAGEM.equals(recognitionStatus)) {
      return getContext().getString(R.string.produto_nao_identificado);
    } else if (PhotoHistoryModel.NAO_RECONHECIDO.equals(recognitionStatus)) {
      return getContext().getString(R.string.produto_nao_identificado);
    } else if (PhotoHistoryModel.RECONHECIDO_SUCESSO.equals(recognitionStatus)) {
      return getContext().getString(R.string.produto_identificado);
    } else {
      return getContext().getString(R.string.produto_nao_identificado);
    }
  }

  /**
   * Only RECONHECIDO_SUCESSO gives cam_green; the in-progress, failed, unknown and null statuses
   * all give cam_red.
   */
  private int recognitionStatusToDrawableResource(final String recognitionStatus) {
    if (PhotoHistoryModel.RECONHECENDO_IMAGEM.equals(recognitionStatus)) {
      return R.drawable.cam_red;
    } else if (PhotoHistoryModel.NAO_RECONHECIDO.equals(recognitionStatus)) {
      return R.drawable.cam_red;
    } else if (PhotoHistoryModel.RECONHECIDO_SUCESSO.equals(recognitionStatus)) {
      return R.drawable.cam_green;
    } else {
      return R.drawable.cam_red;
    }
  }

  /**
   * Caches the row's four child views, which ButterKnife binds by id from in_list_photo_history,
   * so they are looked up once per inflated row.
   */
  static class ViewHolder {
    @InjectView(R.id.imageView)
    ImageView imageView;
    @InjectView(R.id.dateLabel)
    TextView dateLabel;
    @InjectView(R.id.recognitionStatusLabel)
    TextView recognitionStatusLabel;
    @InjectView(R.id.camIcon)
    ImageView camIcon;

    ViewHolder(final View rowView) {
      ButterKnife.inject(this, rowView);
    }
  }
}
