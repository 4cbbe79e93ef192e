/*
 * Shows and edits the user's profile: sex, age, height, weight, daily step target, sleep target,
 * and the distance, height and weight units. initView reads each value from SPUtils with a
 * default, renders it into the bound text views and installs the unit radio-button listeners.
 * Tapping a row goes through onClick to a dialog holding a NumberPicker or radio choices, and
 * confirming updates both the text view and the stored value. Height and weight are stored in both
 * units, so switching units only re-reads the other stored value without converting. Unit, step
 * and sleep changes are announced by app broadcasts, and destroying the fragment sends a profile
 * broadcast.
 */
package com.obneno.ring.l8star.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obneno.ring.l8star.R;
import com.obneno.ring.l8star.utils.SPUtils;

public class UserInfoFragment extends BaseFragment {

    public static final String TAG = UserInfoFragment.class.getSimpleName();
    public static final boolean DEBUG = false;

    /**
     * The bound views are assigned by the generated view binder and set back to null when it
     * unbinds, so they are usable only between binding and unbinding.
     */
    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.rl_background)
    RelativeLayout rlBackground;
    @BindView(R.id.iv_head)
    ImageView ivHead;
    @BindView(R.id.tv_sex)
    TextView tvSex;
    @BindView(R.id.tv_age)
    TextView tvAge;
    @BindView(R.id.tv_height)
    TextView tvHeight;
    @BindView(R.id.tv_weight)
    TextView tvWeight;
    @BindView(R.id.tv_target)
    TextView tvTarget;
    @BindView(R.id.tv_sleep)
    TextView tvSleep;
    @BindView(R.id.rl_age)
    RelativeLayout rlAge;
    @BindView(R.id.rl_sex)
    RelativeLayout rlSex;
    @BindView(R.id.rl_height)
    RelativeLayout rlHeight;
    @BindView(R.id.rl_weight)
    RelativeLayout rlWeight;
    @BindView(R.id.rl_target)
    RelativeLayout rlTarget;
    @BindView(R.id.tv_left)
    TextView tv_left;
    /**
     * Paired unit buttons; each change method checks one of a pair, unchecks the other and
     * recolors both.
     */
    @BindView(R.id.unit_dist_miles)
    RadioButton rb_miles;
    @BindView(R.id.unit_dist_km)
    RadioButton rb_km;
    @BindView(R.id.unit_height_foot)
    RadioButton rb_foot;
    @BindView(R.id.unit_height_cm)
    RadioButton rb_cm;
    @BindView(R.id.unit_weight_pounds)
    RadioButton rb_pounds;
    @BindView(R.id.unit_weight_kg)
    RadioButton rb_kg;

    /**
     * Captured in init and used only by setProfile, which runs from onDestroy; every other method
     * calls getContext() directly.
     */
    private Context context;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The profile broadcast is sent on every destroy, whether or not any value changed, and it
     * relies on the context field saved by init.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        setProfile();
    }

    @Override
    protected int getResourceId() {
        return R.layout.fragment_userinfo;
    }

    /**
     * initView dereferences the bound views, so this must run after they have been bound, or the
     * first setText throws.
     */
    @Override
    protected void init() {
        context = getContext();
        initView();
    }

    /**
     * Dispatches by view id: ll_back pops this fragment, and each row id opens the dialog that
     * edits that row's value.
     */
    @OnClick({R.id.ll_back, R.id.iv_head, R.id.rl_age, R.id.rl_height, R.id.rl_sex,
            R.id.rl_target, R.id.rl_weight, R.id.rlSleep})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_head:
                break;
            case R.id.ll_back:
                popFragment();
                break;
            case R.id.rl_age:
                showAgeDialog();
                break;
            case R.id.rl_height:
                showHeightDialog();
                break;
            case R.id.rl_sex:
                showGenderDialog();
                break;
            case R.id.rl_target:
                showStepsTargetDialog();
                break;
            case R.id.rlSleep:
                showSleepTargetDialog();
                break;
            case R.id.rl_weight:
                showWeightDialog();
                break;
        }
    }

    public static UserInfoFragment newInstance() {
        return new UserInfoFragment();
    }

    /**
     * Fills every row from stored values, passing these defaults to SPUtils.get: sex 0, age 20,
     * 8000 steps, 8 hours, kilometers, 168 cm or 5.51 ft, and 55 kg or 121 lb.
     */
    private void initView() {
        tvTitle.setText(getString(R.string.my_profile));
        tv_left.setText(getString(R.string.back));
        tv_left.setTextColor(getResources().getColor(R.color.white));
        ivLeft.setImageResource(R.drawable.arrow_left_white);
        // Sex is an int where 0 shows as male and any other value shows as female.
        final int gender = (int) SPUtils.get(getContext(), "user_sex", 0);
        tvSex.setText(gender == 0 ? getString(R.string.male) : getString(R.string.female));
        int age = (int) SPUtils.get(getContext(), "user_age", 20);
        tvAge.setText(age + " " + getString(R.string.years_old));
        int target_steps = (int) SPUtils.get(getContext(), "target_steps", 8000);
        tvTarget.setText(target_steps + " " + getString(R.string.steps));
        int target_sleep = (int) SPUtils.get(getContext(), "target_sleep", 8);
        tvSleep.setText(target_sleep + " " + getString(R.string.hours));

        String unit = (String) SPUtils.get(getContext(), "unit", "kilometers");
        // The unit buttons are set before their listeners are attached, so this initial setChecked
        // neither stores the unit again nor sends a unit broadcast; the height and weight units
        // below follow the same order.
        changeDistUnit(unit);
        // Only a button becoming checked acts; when changeDistUnit unchecks the partner button,
        // that button's listener sees isChecked false and does nothing.
        rb_miles.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    changeDistUnit("miles");
                    SPUtils.put(getContext(), "unit", "miles");
                    // The intent carries no extras, so any receiver has to read the new unit from
                    // storage itself.
                    Intent intent = new Intent("com.obneno.ring.l8star.ACTION_UNIT_CHANGED");
                    getContext().sendBroadcast(intent);
                }
            }
        });
        rb_km.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    changeDistUnit("kilometers");
                    SPUtils.put(getContext(), "unit", "kilometers");
                    Intent intent = new Intent("com.obneno.ring.l8star.ACTION_UNIT_CHANGED");
                    getContext().sendBroadcast(intent);
                }
            }
        });

        // Height is kept both as an int cm value and a float foot value, and the unit only chooses
        // which one is shown.
        String unit_height = (String) SPUtils.get(getContext(), "unit_height", "cm");
        changeHeightUnit(unit_height);
        if (unit_height.equals("cm")) {
            tvHeight.setText(SPUtils.get(getContext(), "user_height", 168) + " " + getString(R.string.cm));
        } else {
            // Formatting to two places turns a stored 5.5118 (cmToFt(168)) into 5.51 for display.
            float user_height_foot = (float) SPUtils.get(getContext(), "user_height_foot", 5.51f);
            // normalize locale-specific decimal separators to "."
            tvHeight.setText(String.format("%.2f", user_height_foot).replace(",", ".").replace("٫", ".") +
                    " " + getString(R.string.foot));
        }

        // Switching to cm re-reads the stored cm value rather than converting what is shown; the
        // height dialog writes both values so they stay in step.
        rb_cm.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    changeHeightUnit("cm");
                    SPUtils.put(getContext(), "unit_height", "cm");
                    tvHeight.setText((int) SPUtils.get(getContext(), "user_height", 168)
                            + " " + getString(R.string.cm));
                }
            }
        });
        rb_foot.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    changeHeightUnit("foot");
                    SPUtils.put(getContext(), "unit_height", "foot");
                    float user_height_foot = (float) SPUtils.get(getContext(), "user_height_foot", 5.51f);
                    tvHeight.setText(String.format("%.2f", user_height_foot).replace(",", ".").replace("٫", ".") +
                            " " + getString(R.string.foot));
                }
            }
        });

        // Weight is stored both as kg and as pounds, so the unit only picks which key is
        // displayed.
        String unit_weight = (String) SPUtils.get(getContext(), "unit_weight", "kg");
        changeWeightUnit(unit_weight);
        if (unit_weight.equals("kg")) {
            tvWeight.setText(SPUtils.get(getContext(), "user_weight", 55)
                    + " " + getString(R.string.kg));
        } else {
            tvWeight.setText(SPUtils.get(getContext(), "user_weight_pound", 121)
                    + " " + getString(R.string.pounds));
        }

        rb_kg.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    changeWeightUnit("kg");
                    SPUtils.put(getContext(), "unit_weight", "kg");
                    tvWeight.setText(SPUtils.get(getContext(), "user_weight", 55)
                            + " " + getString(R.string.kg));
                }
            }
        });
        rb_pounds.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    changeWeightUnit("pounds");
                    SPUtils.put(getContext(), "unit_weight", "pounds");
                    tvWeight.setText(SPUtils.get(getContext(), "user_weight_pound", 121)
                            + " " + getString(R.string.pounds));
                }
            }
        });
    }

    /**
     * 性别弹窗
     */
    private void showGenderDialog() {
        // The radio buttons and action texts are found in contentView, the same view the dialog
        // shows, so they are usable right after show().
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.item_choose_sex, null);
        final TextView tv_positive = ButterKnife.findById(contentView, R.id.tv_positive);
        final TextView tv_negative = ButterKnife.findById(contentView, R.id.tv_negative);
        final RadioButton rb_woman = ButterKnife.findById(contentView, R.id.rb_woman);
        final RadioButton rb_man = ButterKnife.findById(contentView, R.id.rb_man);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.customView(contentView, false);
        final MaterialDialog dialog = builder.show();
        // The default here is -1, so with no stored sex neither button is pre-checked; a stored 0
        // checks man and any other value checks woman.
        int sex = (int) SPUtils.get(getContext(), "user_sex", -1);
        if (sex != -1) {
            rb_man.setChecked(sex == 0);
            rb_woman.setChecked(sex != 0);
        }
        tv_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If neither button is checked, confirming just closes the dialog and stores
                // nothing.
                if (rb_man.isChecked()) {
                    tvSex.setText(getString(R.string.male));
                    SPUtils.put(getContext(), "user_sex", 0);
                } else if (rb_woman.isChecked()) {
                    tvSex.setText(getString(R.string.female));
                    SPUtils.put(getContext(), "user_sex", 1);
                }
                dialog.dismiss();
            }
        });
        tv_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 年龄弹窗
     */
    private void showAgeDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.item_num_picker, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.customView(dialogView, false);
        // The picker and buttons are looked up through the dialog after show(), so the custom view
        // is already in place.
        final MaterialDialog materialDialog = builder.show();
        TextView tv_positive = (TextView) materialDialog.findViewById(R.id.tv_positive);
        TextView tv_negative = (TextView) materialDialog.findViewById(R.id.tv_negative);
        TextView tv_title = (TextView) materialDialog.findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.years_old2));
        final NumberPicker numberPicker = (NumberPicker) materialDialog.findViewById(R.id.numberPicker);
        // Blocking descendant focus keeps the picker's text field from taking focus, so the value
        // is chosen by scrolling rather than typed.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setMaxValue(100);
        numberPicker.setMinValue(1);
        int age = (int) SPUtils.get(getContext(), "user_age", 20);
        // The range is set first, so the stored age is placed inside 1..100.
        numberPicker.setValue(age);
        tv_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvAge.setText(numberPicker.getValue() + " " + getString(R.string.years_old));
                SPUtils.put(getContext(), "user_age", numberPicker.getValue());
                materialDialog.dismiss();
            }
        });
        tv_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
            }
        });
    }

    /**
     * 身高弹窗
     */
    private void showHeightDialog() {
        // Chooses between a single cm picker and a two-picker foot form from the stored height
        // unit; any unit other than "cm" gets the foot form.
        String unit_height = (String) SPUtils.get(getContext(), "unit_height", "cm");
        if (unit_height.equals("cm")) {
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.item_num_picker, null);
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            builder.customView(dialogView, false);
            final MaterialDialog materialDialog = builder.show();
            TextView tv_positive = (TextView) materialDialog.findViewById(R.id.tv_positive);
            TextView tv_negative = (TextView) materialDialog.findViewById(R.id.tv_negative);
            TextView tv_title = (TextView) materialDialog.findViewById(R.id.tv_title);
            final NumberPicker numberPicker = (NumberPicker) materialDialog.findViewById(R.id.numberPicker);
            tv_title.setText(getString(R.string.height));
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            numberPicker.setMaxValue(250);
            // Heights from 60 to 250 cm.
            numberPicker.setMinValue(60);
            int height = (int) SPUtils.get(getContext(), "user_height", 168);
            numberPicker.setValue(height);
            tv_positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvHeight.setText(numberPicker.getValue() + " " + getString(R.string.cm));
                    SPUtils.put(getContext(), "user_height", numberPicker.getValue());
                    // Confirming in cm also stores the foot equivalent, so the foot view stays
                    // current: 170 cm stores cmToFt(170) = 5.577428 ft.
                    SPUtils.put(getContext(), "user_height_foot", cmToFt(numberPicker.getValue()));
                    materialDialog.dismiss();
                }
            });
            tv_negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    materialDialog.dismiss();
                }
            });
        } else {
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.item_num_picker_foot, null);
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            builder.customView(dialogView, false);
            final MaterialDialog materialDialog = builder.show();
            TextView tv_positive = (TextView) materialDialog.findViewById(R.id.tv_positive);
            TextView tv_negative = (TextView) materialDialog.findViewById(R.id.tv_negative);
            TextView tv_title = (TextView) materialDialog.findViewById(R.id.tv_title);
            final NumberPicker numberPicker_big = (NumberPicker) materialDialog.findViewById(R.id.numberPicker_big);
            final NumberPicker numberPicker_little = (NumberPicker) materialDialog.findViewById(R.id.numberPicker_little);
            tv_title.setText(getString(R.string.height));
            numberPicker_big.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            numberPicker_little.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // Whole feet 1..8 and hundredths 0..99, so the pickers can express 1.00 to 8.99 ft,
            // which is wider than the range accepted on confirm.
            numberPicker_big.setMaxValue(8);
            numberPicker_big.setMinValue(1);
            numberPicker_little.setMaxValue(99);
            numberPicker_little.setMinValue(0);
            float height_foot = (float) SPUtils.get(getContext(), "user_height_foot", 5.51f);
            String height_foot_arr = String.format("%.2f", height_foot).replace(",", ".").replace("٫", ".");
            // integer part goes to the big picker, the two decimals to the little one
            String[] strings = height_foot_arr.split("\\.");
            numberPicker_big.setValue(Integer.parseInt(strings[0]));
            // A stored 5.05 formats to "5.05", whose "05" parses to 5, so the little picker shows
            // 5.
            numberPicker_little.setValue(Integer.parseInt(strings[1]));

            tv_positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whole feet plus hundredths. For example, 5 and 51 give 5.51, which ftToCM
                    // stores as 168 cm, and 5 and 5 give 5.05.
                    float foot = (numberPicker_big.getValue() * 100 + numberPicker_little.getValue()) / 100f;
                    // Values outside 1.96..8.2 ft leave the dialog open with nothing saved: 8 and
                    // 50 give 8.5 and 1 and 90 give 1.9, and both are ignored.
                    if (foot > 8.2f || foot < 1.96f) {
                        return;
                    } else {
                        // The label uses Float's own string form, so 5 and 50 show as 5.5, not the
                        // 5.50 that initView shows.
                        tvHeight.setText(foot + " " + getString(R.string.foot));
                        // The cm value is derived from the chosen feet and stored alongside them,
                        // keeping the cm view current.
                        SPUtils.put(getContext(), "user_height", ftToCM(foot));
                        SPUtils.put(getContext(), "user_height_foot", foot);
                        materialDialog.dismiss();
                    }
                }
            });
            tv_negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    materialDialog.dismiss();
                }
            });
        }
    }

    /**
     * 体重弹窗
     */
    private void showWeightDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.item_num_picker, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.customView(dialogView, false);
        final MaterialDialog materialDialog = builder.show();
        TextView tv_positive = (TextView) materialDialog.findViewById(R.id.tv_positive);
        TextView tv_negative = (TextView) materialDialog.findViewById(R.id.tv_negative);
        TextView tv_title = (TextView) materialDialog.findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.weight));
        final NumberPicker numberPicker = (NumberPicker) materialDialog.findViewById(R.id.numberPicker);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The unit is read once when the dialog opens, and the confirm handler uses that same
        // captured value.
        final String unit_weight = (String) SPUtils.get(getContext(), "unit_weight", "kg");
        if (unit_weight.equals("kg")) {
            // The kg range is 8..250 and the pound range 17..551; kgToPounds(250) = 551.16 rounds
            // to 551.
            numberPicker.setMaxValue(250);
            numberPicker.setMinValue(8);
            int weight = (int) SPUtils.get(getContext(), "user_weight", 55);
            numberPicker.setValue(weight);
        } else {
            numberPicker.setMaxValue(551);
            numberPicker.setMinValue(17);
            int weight = (int) SPUtils.get(getContext(), "user_weight_pound", 121);
            numberPicker.setValue(weight);
        }
        tv_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (unit_weight.equals("kg")) {
                    tvWeight.setText(numberPicker.getValue() + " " + getString(R.string.kg));
                    SPUtils.put(getContext(), "user_weight", numberPicker.getValue());
                    // Storing the converted value too keeps the other unit current: 55 kg also
                    // stores kgToPounds(55) = 121 lb.
                    SPUtils.put(getContext(), "user_weight_pound", kgToPounds(numberPicker.getValue()));
                } else {
                    tvWeight.setText(numberPicker.getValue() + " " + getString(R.string.pounds));
                    // 121 lb also stores poundsToKg(121) = 54.88, rounded to 55 kg.
                    SPUtils.put(getContext(), "user_weight", poundsToKg(numberPicker.getValue()));
                    SPUtils.put(getContext(), "user_weight_pound", numberPicker.getValue());
                }
                materialDialog.dismiss();
            }
        });
        tv_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
            }
        });
    }

    /**
     * 目标步数弹窗
     */
    private void showStepsTargetDialog() {
        // Read before the dialog is built and used only to pick the picker's starting index.
        int cacheSteps = (int) SPUtils.get(getContext(), "target_steps", 8000);
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.item_num_picker, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.customView(dialogView, false);
        final MaterialDialog materialDialog = builder.show();
        TextView tv_positive = (TextView) materialDialog.findViewById(R.id.tv_positive);
        TextView tv_negative = (TextView) materialDialog.findViewById(R.id.tv_negative);
        TextView tv_title = (TextView) materialDialog.findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.target_steps));
        final NumberPicker numberPicker = (NumberPicker) materialDialog.findViewById(R.id.numberPicker);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Indices 0..29 with 30 labels: the label array's length matches the picker range, and
        // each index stands for a thousand steps.
        numberPicker.setMaxValue(29);
        numberPicker.setMinValue(0);
        // picker index i stands for (i + 1) * 1000 steps
        String[] values = new String[30];
        for (int i = 0; i < 30; i++) {
            values[i] = (i + 1) * 1000 + "";
        }

        numberPicker.setDisplayedValues(values);


        // A stored 8000 selects index 8000 / 1000 - 1 = 7, labelled 8000, and 8500 also gives 7
        // through integer division; with 0 stored, setValue is skipped.
        if (cacheSteps != 0) {
            numberPicker.setValue(cacheSteps / 1000 - 1);
        }

        tv_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 7 gives (7 + 1) * 1000 = 8000 steps, the inverse of the mapping used to
                // set the picker.
                int step = (numberPicker.getValue() + 1) * 1000;
                tvTarget.setText(step + " " + getString(R.string.steps));
                SPUtils.put(getContext(), "target_steps", step);
                // The broadcast carries no extras, so any receiver reads the new target from
                // storage.
                Intent intent = new Intent("com.obneno.ring.l8star.ACTION_TARGET_STEPS_CHANGED");
                getContext().sendBroadcast(intent);
                materialDialog.dismiss();
            }
        });
        tv_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
            }
        });
    }

    /**
     * 目标睡眠弹窗
     */
    private void showSleepTargetDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.item_num_picker, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.customView(dialogView, false);
        final MaterialDialog materialDialog = builder.show();
        TextView tv_positive = (TextView) materialDialog.findViewById(R.id.tv_positive);
        TextView tv_negative = (TextView) materialDialog.findViewById(R.id.tv_negative);
        TextView tv_title = (TextView) materialDialog.findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.target_sleep));
        final NumberPicker numberPicker = (NumberPicker) materialDialog.findViewById(R.id.numberPicker);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Sleep targets from 1 to 24 hours.
        numberPicker.setMaxValue(24);
        numberPicker.setMinValue(1);
        int sleep = (int) SPUtils.get(getContext(), "target_sleep", 8);
        numberPicker.setValue(sleep);
        tv_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvSleep.setText(numberPicker.getValue() + " " + getString(R.string.hours));
                // The label is updated and the dialog closed before the value is stored and
                // broadcast.
                materialDialog.dismiss();
                SPUtils.put(getContext(), "target_sleep", numberPicker.getValue());
                Intent intent = new Intent("com.obneno.ring.l8star.ACTION_TARGET_SLEEP_CHANGED");
                getContext().sendBroadcast(intent);
            }
        });
        tv_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
            }
        });
    }

    /**
     * Sends only the action, so whatever receives it must fetch the profile values itself; it uses
     * the context field, which is null until init has run.
     */
    private void setProfile() {
        Intent intent = new Intent("com.obneno.ring.l8star.ACTION_SET_PROFILE");
        context.sendBroadcast(intent);
    }

    /**
     * Checks one button of the distance pair and unchecks the other, coloring the checked one
     * white and the other with the l8star color; any unit other than "kilometers" selects miles.
     */
    private void changeDistUnit(String unit) {
        if (unit.equals("kilometers")) {
            rb_miles.setChecked(false);
            rb_miles.setTextColor(getResources().getColor(R.color.l8star));
            rb_km.setChecked(true);
            rb_km.setTextColor(getResources().getColor(R.color.white));
        } else {
            rb_miles.setChecked(true);
            rb_miles.setTextColor(getResources().getColor(R.color.white));
            rb_km.setChecked(false);
            rb_km.setTextColor(getResources().getColor(R.color.l8star));
        }
    }

    /**
     * Same pattern for height: any unit other than "cm" selects foot.
     */
    private void changeHeightUnit(String unit) {
        if (unit.equals("cm")) {
            rb_foot.setChecked(false);
            rb_foot.setTextColor(getResources().getColor(R.color.l8star));
            rb_cm.setChecked(true);
            rb_cm.setTextColor(getResources().getColor(R.color.white));
        } else {
            rb_foot.setChecked(true);
            rb_foot.setTextColor(getResources().getColor(R.color.white));
            rb_cm.setChecked(false);
            rb_cm.setTextColor(getResources().getColor(R.color.l8star));
        }
    }

    /**
     * Same pattern for weight: any unit other than "kg" selects pounds.
     */
    private void changeWeightUnit(String unit) {
        if (unit.equals("kg")) {
            rb_pounds.setChecked(false);
            rb_pounds.setTextColor(getResources().getColor(R.color.l8star));
            rb_kg.setChecked(true);
            rb_kg.setTextColor(getResources().getColor(R.color.white));
        } else {
            rb_pounds.setChecked(true);
            rb_pounds.setTextColor(getResources().getColor(R.color.white));
            rb_kg.setChecked(false);
            rb_kg.setTextColor(getResources().getColor(R.color.l8star));
        }
    }

    /**
     * 168 cm gives 5.5118 ft; the result is not rounded here, only to two places when it is shown.
     */
    public static float cmToFt(int cm) {
        return cm * 0.0328084f;
    }

    /**
     * Rounds to the nearest cm: 5.51 ft is 167.94 and becomes 168.
     */
    public static int ftToCM(float ft) {
        return Math.round(30.48f * ft);
    }

    /**
     * Rounds to the nearest pound: 55 kg is 121.25 and becomes 121.
     */
    public static int kgToPounds(int kg) {
        return Math.round(kg * 2.2046225f);
    }

    /**
     * Rounds to the nearest kg: 121 lb is 54.88 and becomes 55.
     */
    public static int poundsToKg(int pounds) {
        return Math.round(pounds * 0.4535924f);
    }
}
