/*
 * Builds and refreshes a row of PackageCountTextView chips inside a LinearLayout for a request's
 * packages. addPackageTextViews adds one empty chip per package-type group. updatePackageCounts
 * then fills one chip per type with its name and count, and updatePackageWeights fills one chip
 * per package with its type name and weight. Both update methods reuse the existing children: they
 * add chips when there are too few and set extra ones to GONE rather than removing them, so the
 * layout keeps only one set of chips across calls.
 */
package com.solrodor.racingcourier.utility;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OPackage;
import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.view.PackageCountTextView;

import java.util.List;
import java.util.Map;

/**
 * 包裹数量和重量工具类
 */

public class PackageCountUtils {

    // 增加 包裹数量或重量TextView
    public static void addPackageTextViews(Context context, LinearLayout packageLayout, ORequest request,
                                                  Map<String,String> typeMap, int margin_TB, int margin_LR, int padding_TB, int padding_LR) {
        if(packageLayout == null || request == null) {
            return;
        }
        Map<String, List<OPackage>> groupPackageMap = request.getGroupedPackages();
        if(groupPackageMap == null || groupPackageMap.isEmpty()) {
            return;
        }
        // The chips are added without text; the update methods fill it in.
        int count = groupPackageMap.size();
        if(count != 0) {
            for (int i = 0;i < count;i++) {
                addPackageTextView(context, packageLayout, request, typeMap, margin_TB, margin_LR, padding_TB, padding_LR);
            }
        }
    }

    private static void addPackageTextView(Context context, LinearLayout packageLayout,  ORequest request,
                                           Map<String,String> typeMap, int margin_TB, int margin_LR, int padding_TB, int padding_LR) {
        PackageCountTextView packageTextView = new PackageCountTextView(context);
        packageTextView.setTextColor(ContextCompat.getColor(context, R.color.color_grey_deep));
        packageTextView.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_textview_package_count));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // margin_LR is used for left and right and margin_TB for top and bottom; the padding
        // follows the same order.
        params.setMargins(margin_LR, margin_TB, margin_LR, margin_TB);

        packageTextView.setPadding(padding_LR, padding_TB, padding_LR, padding_TB);
        packageTextView.setGravity(Gravity.CENTER_VERTICAL);

        packageLayout.addView(packageTextView, params);
    }

    // 更新包裹数量
    public static void updatePackageCounts(Context context, LinearLayout packageLayout, ORequest request,
                                           Map<String,String> typeMap, int margin_TB, int margin_LR, int padding_TB, int padding_LR) {

        // A layout with no children is skipped, so addPackageTextViews must have run first for
        // anything to be drawn.
        if(packageLayout == null || packageLayout.getChildCount() == 0 || request == null) {
            return;
        }

        Map<String, List<OPackage>> groupPackageMap = request.getGroupedPackages();
        // 与当前包裹类型的个数进行比较
        int childCount = packageLayout.getChildCount();
        int typeCount = groupPackageMap.size();
        // Example: with 2 children and 3 types, dValue is -1 and one chip is added. With 5
        // children and 3 types, children 3 and 4 are hidden.
        int dValue = childCount - typeCount;

        if(dValue < 0) {
            // 添加差值内的view(隐藏的包裹类型)
            for(int i = 0;i < -dValue;i++) {
                addPackageTextView(context, packageLayout, request, typeMap,
                        margin_TB, margin_LR, padding_TB, padding_LR);
            }
        } else {
            // 隐藏超出的TextView
            for(int j = typeCount; j < childCount; j++) {
                packageLayout.getChildAt(j).setVisibility(View.GONE);
            }
        }

        // Chips are matched to types by the map's key order. Each chip that is used is made
        // visible again, because an earlier call may have hidden it.
        int index = 0;
        // 填入数据
        for(String typeID : groupPackageMap.keySet()) {
            int count = 0;
            List<OPackage> list = groupPackageMap.get(typeID);
            if(list != null) {
                // A type with a null list shows a count of 0.
                count = list.size();
            }

            PackageCountTextView packageTextView = (PackageCountTextView) packageLayout.getChildAt(index);
            if (packageTextView != null) {
                // 获取包裹类型名称
                String typeName = context.getString(R.string.text_unknown);
                if(typeMap != null && typeMap.containsKey(typeID)) {
                    typeName = typeMap.get(typeID);
                }
                packageTextView.setTypeAndCount(typeName, count);
                packageTextView.setVisibility(View.VISIBLE);
            }
            index++;
        }
    }

    // 更新包裹重量
    public static void updatePackageWeights(Context context, LinearLayout packageLayout, ORequest request,
                                            Map<String, String> typeMap, int margin_TB, int margin_LR, int padding_TB, int padding_LR) {
        if (packageLayout == null || packageLayout.getChildCount() == 0 || request == null) {
            return;
        }

        Map<String, List<OPackage>> groupPackageMap = request.getGroupedPackages();
        // 与当前包裹的个数进行比较
        int childCount = packageLayout.getChildCount();

        // The number of chips needed is the total package count, not the number of types. Example:
        // 3 packages in 2 groups need 3 chips.
        int weightCount = request.packages.size();
        int dValue = childCount - weightCount;

        if (dValue < 0) {
            // 添加差值内的view(隐藏的包裹)
            for (int i = 0; i < -dValue; i++) {
                addPackageTextView(context, packageLayout, request, typeMap,
                        margin_TB, margin_LR, padding_TB, padding_LR);
            }
        } else {
            // 隐藏超出的TextView
            for (int j = weightCount; j < childCount; j++) {
                packageLayout.getChildAt(j).setVisibility(View.GONE);
            }
        }

        int position = 0;

        // 每个包裹对应一个TextView
        for (String type : groupPackageMap.keySet()) {
            List<OPackage> typePackages = groupPackageMap.get(type);
            for (OPackage typePackage : typePackages) {
                PackageCountTextView packageTextView = (PackageCountTextView) packageLayout.getChildAt(position);
                if (packageTextView != null) {
                    String typeName = context.getString(R.string.text_unknown);
                    if(typeMap != null && typeMap.containsKey(type)) {
                        typeName = typeMap.get(type);
                    }
                    packageTextView.setTypeAndWeight(typeName, typePackage.weight);
                    packageTextView.setVisibility(View.VISIBLE);
                }
                position++;
            }
        }
    }
}
