/*
 * Lists riders by name and IC, each row with a print icon. When the adapter is printable the icon
 * is visible and a tap calls the listener's onPrint with that row's rider. Otherwise the icon is
 * made invisible and keeps its space. setList replaces the data and rebinds all rows.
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
import my.sor.eventscanner.old.model.Rider;

public class A05Adp extends RecyclerView.Adapter<A05Adp.A05Vh>{

    ArrayList<Rider> a_rider;
    A05Listener mListener;
    boolean isPrintable;
    public void setListener(A05Listener inp){mListener=inp;}
    public void setList(ArrayList<Rider> inp){
        a_rider=inp;
        notifyDataSetChanged();
    }
    public interface A05Listener{
        void onPrint(Rider rider);
    }
    @Override
    public A05Vh onCreateViewHolder(ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.a05_row,parent,false);
        return  new A05Vh(v);
    }
    /**
     * This only stores the flag and does not call notifyDataSetChanged, so rows already on screen
     * change only when they are bound again.
     */
    public void setPrintable(boolean inp){ isPrintable=inp; }
    @Override
    public void onBindViewHolder(A05Vh holder, int position) {

        final Rider rider=a_rider.get(position);

        holder.t_name.setText(rider.name);
        holder.t_ic.setText(rider.ic);

        if(!isPrintable){
            // INVISIBLE, unlike GONE, keeps the icon's space, so the name and IC columns stay in
            // the same place whether printing is on or off.
            holder.img_print.setVisibility(View.INVISIBLE);
        }else {
            holder.img_print.setVisibility(View.VISIBLE);
            holder.img_print.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap with no listener set does nothing.
                    if(mListener!=null){
                       mListener.onPrint(rider);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list is replaced by an empty one here, so the count is 0 until setList is called.
        if(a_rider==null) a_rider=new ArrayList<>();
        return a_rider.size();
    }

    public class A05Vh extends RecyclerView.ViewHolder{

        public TextView t_name;public TextView t_ic;
        public ImageView img_print;

        public A05Vh(View i){
            super(i);
            t_name = i.findViewById(R.id.a05_row_name);
            t_ic = i.findViewById(R.id.a05_row_ic);
            img_print= i.findViewById(R.id.a05_row_print);
        }
    }
}
