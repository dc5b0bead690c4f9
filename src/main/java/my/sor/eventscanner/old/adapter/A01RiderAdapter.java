/*
 * Lists riders in a RecyclerView, each row showing mobile, IC and name. Tapping a row calls the
 * listener with that rider, stores the row position and rebinds all rows. The stored row gets the
 * "last clicked" colour and the others alternate between two stripe colours. setData replaces the
 * list and clears the stored position.
 */
package my.sor.eventscanner.old.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import my.sor.eventscanner.R;
import my.sor.eventscanner.old.model.Rider;

public class A01RiderAdapter  extends RecyclerView.Adapter<A01RiderAdapter.A01RiderVH> {

    ArrayList<Rider> a_rider;
    Context ctx;

    RiderListener mListener;
    public void setData(ArrayList<Rider> inp){
        // The stored position belongs to the old list, so it is reset to -1, which matches no row.
        a_rider=inp; last_idx_click=-1;
        notifyDataSetChanged();
    }
    public void setmListener(RiderListener l){
        mListener=l;
    }
    public interface RiderListener{
        void onClickRider(Rider rider);
    }

    @Override
    public A01RiderVH onCreateViewHolder(ViewGroup parent, int viewType) {

        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.a01_row_rider,parent,false);
        // The context is kept so onBindViewHolder can resolve colours. It is set only here, so
        // binding relies on at least one holder having been created first.
        ctx=parent.getContext();
        return new A01RiderVH(v);
    }
    int last_idx_click=-1;
    @Override
    public void onBindViewHolder(A01RiderVH holder, final int position) {

        final Rider r=a_rider.get(position);
        holder.t_mobile.setText(r.mobile);
        holder.t_ic.setText(r.ic);
        holder.t_name.setText(r.name);

        // Example: with no click stored, row 0 gets rv_bg_body, row 1 gets rv_bg_strip and row 2
        // gets rv_bg_body again. After a tap on row 1, row 1 alone gets rv_last_clicked.
        if(last_idx_click==position){
            holder.ll.setBackgroundColor( ContextCompat.getColor(ctx,R.color.rv_last_clicked));
        }else {
            if(position%2==0){
                holder.ll.setBackgroundColor(ContextCompat.getColor(ctx,R.color.rv_bg_body ));
            }else{
                holder.ll.setBackgroundColor(ContextCompat.getColor(ctx,R.color.rv_bg_strip));
            }
        }
        holder.ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a listener a tap does nothing, and the highlight does not move either.
                if (mListener != null) {
                    mListener.onClickRider(r);
                    // position is the value captured when the row was bound, not looked up again
                    // at click time.
                    last_idx_click = position;
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is replaced by an empty one here, so the count is 0 before setData is
        // called.
        if(a_rider==null) a_rider=new ArrayList<>();
        return a_rider.size();
    }

    public class A01RiderVH extends RecyclerView.ViewHolder{

        public TextView t_name; public TextView t_ic; public TextView t_mobile;
        public LinearLayout ll;

        public A01RiderVH(View itemView) {
            super(itemView);
            ll=itemView.findViewById(R.id.a01_ll);
            t_name=itemView.findViewById(R.id.a01_row_rider_name);
            t_ic=itemView.findViewById(R.id.a01_row_rider_ic);
            t_mobile=itemView.findViewById(R.id.a01_row_rider_phone);
        }
    }
}
