/*
 * Lists notes in a RecyclerView, inflating a06_row for each row. Binding writes only each note's
 * name and ic into two text views. setList replaces the data and rebinds every row, and the view
 * holder finds its views by ids with the a05 prefix.
 */
package my.sor.eventscanner.old.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import my.sor.eventscanner.R;
import my.sor.eventscanner.old.model.Note;
import my.sor.eventscanner.old.model.Rider;

public class A06Adp extends RecyclerView.Adapter<A06Adp.A06Vh>{

    ArrayList<Note> a_note;
    A06Listener mListener;
    boolean isPrintable;
    public void setListener(A06Listener inp){mListener=inp;}
    /**
     * The given list is kept as it is, not copied, and notifyDataSetChanged rebinds every visible
     * row.
     */
    public void setList(ArrayList<Note> inp){
        a_note=inp;
        notifyDataSetChanged();
    }
    public interface A06Listener{
        void onPrint(Rider rider);
    }
    @Override
    public A06Vh onCreateViewHolder(ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.a06_row,parent,false);
        return  new A06Vh(v);
    }
    public void setPrintable(boolean inp){ isPrintable=inp; }
    @Override
    public void onBindViewHolder(A06Vh holder, int position) {

        // Only name and ic are written to the row. The print icon is found in the holder but not
        // touched during binding.
        final Note note=a_note.get(position);

        holder.t_name.setText(note.name);
        holder.t_ic.setText(note.ic);

    }

    @Override
    public int getItemCount() {
        // A null list is replaced by an empty one here, so the count is 0 until setList is called.
        if(a_note==null) a_note=new ArrayList<>();
        return a_note.size();
    }

    public class A06Vh extends RecyclerView.ViewHolder{

        public TextView t_name;public TextView t_ic;
        public ImageView img_print;

        /**
         * The ids looked up here have the a05 prefix, so a06_row must declare views with those
         * same ids.
         */
        public A06Vh(View i){
            super(i);
            t_name = i.findViewById(R.id.a05_row_name);
            t_ic = i.findViewById(R.id.a05_row_ic);
            img_print= i.findViewById(R.id.a05_row_print);
        }
    }
}
