/*
 * Decides which symptom items appear in a screening list from a shared table of rules. Each rule
 * names a field, an item type, a user type and optional conditions on other fields. initByRules
 * fills the starting list with items whose rule has no conditions. changeByKey then runs on each
 * switch change: it adds items whose condition matches that field and value, then drops
 * conditional items whose conditions no longer hold. Rules are filtered by the user type of
 * FunctionMainActivity.userBean, which must be set before any of these methods run.
 */
package com.norlevo.childhealth.util;

import com.blankj.utilcode.util.StringUtils;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.PneumoniaItemBean;
import com.norlevo.childhealth.model.ScreenSymptomRulesBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScreenSymptomRulesUtil {

    /**
     * Takes the list reference when the class is first used. Later changes to that same list are
     * seen here, but a new list assigned to the Constant field afterwards is not.
     */
    private static List<ScreenSymptomRulesBean> screenSymptomRulesList = Constant.screenSymptomRulesList;

    /**
     * 页面初始状态
     */
    public static void initByRules(List<PneumoniaItemBean> item) {
        // User type 1 skips rules for type 2 and the reverse; rules with any other user type apply
        // to both.
        for (ScreenSymptomRulesBean screenSymptomRulesBean : screenSymptomRulesList) {

            List<ScreenSymptomRulesBean.Rules> rules = screenSymptomRulesBean.getRules();
            //用户的用户类型
            int userType = FunctionMainActivity.userBean.getUserType();

            //跳过与用户类型不符的规则
            if (userType == 1 && screenSymptomRulesBean.getUserType() == 2) {
                continue;
            }
            if (userType == 2 && screenSymptomRulesBean.getUserType() == 1) {
                continue;
            }

            // Only unconditional rules give starting items, appended in rule order and unchecked
            // (-1). A rule with conditions appears later through addByRule, once its condition is
            // met.
            if (!rules.isEmpty()) continue;

            // The item takes its type, note and labels from the rule, as a conditional one does.
            PneumoniaItemBean pneumoniaItemBean = getItemByKey(screenSymptomRulesBean.getField());
            pneumoniaItemBean.setCheck(-1);
            item.add(pneumoniaItemBean);
        }
    }

    /**
     * 根据key获取规则
     */
    public static ScreenSymptomRulesBean getScreenSymptomRuleByKey(String key) {
        // Returns the first rule whose field equals key, or an empty bean when none does, so
        // callers never get null.
        for (ScreenSymptomRulesBean rule : screenSymptomRulesList) {
            if (rule.getField().equals(key)) {
                return rule;
            }
        }
        return new ScreenSymptomRulesBean();
    }

    /**
     * 根据状态改变显示状态
     */
    public static void changeByKey(ArrayList<PneumoniaItemBean> item, String key, boolean check) {
        //添加
        addByRule(item, key, check);
        //删除
        removeByRule(item);
    }

    /**
     * 获取item类型
     */
    public static PneumoniaItemBean getItemByKey(String key) {
        // Unlike getScreenSymptomRuleByKey, this returns null when no rule has the key. Rule type
        // 1 stays item type 1 and type 3 becomes item type 2. Type 2 becomes item type 3 with note
        // 0 and left and right labels from the first two field params, so such a rule needs at
        // least two. Any other type leaves the item type unset.
        for (ScreenSymptomRulesBean rule : screenSymptomRulesList) {
            if (key.equals(rule.getField())) {
                PneumoniaItemBean pneumoniaItemBean = new PneumoniaItemBean();
                pneumoniaItemBean.setTitle(rule.getName());
                pneumoniaItemBean.setKey(key);
                pneumoniaItemBean.setTips(rule.getTips());
                if (rule.getType() == 1) {
                    pneumoniaItemBean.setType(1);
                } else if (rule.getType() == 2) {
                    pneumoniaItemBean.setNote("0");
                    pneumoniaItemBean.setLeftName(rule.getFieldParams().get(0).getLabel());
                    pneumoniaItemBean.setRightName(rule.getFieldParams().get(1).getLabel());
                    pneumoniaItemBean.setType(3);
                    pneumoniaItemBean.setCheck(-1);
                } else if (rule.getType() == 3) {
                    pneumoniaItemBean.setType(2);
                }
                return pneumoniaItemBean;
            }
        }
        return null;
    }

    private static void addByRule(ArrayList<PneumoniaItemBean> pneumoniaItemBeans, String key, boolean switchCheck) {

        // Condition values are compared as strings, so the switch state is turned into 1 or 0 to
        // match them.
        String flag = switchCheck ? "1" : "0";

        // The offset and the last superField both carry over from rule to rule within one call, so
        // consecutive rules under the same superField stack after it.
        int insertOffset = 1;

        String lastSuperField = "";
        //循环所有规则
        for (ScreenSymptomRulesBean screenSymptomRulesBean : screenSymptomRulesList) {
            int userType = FunctionMainActivity.userBean.getUserType();
            //跳过与用户类型不符的规则
            if (userType == 1 && screenSymptomRulesBean.getUserType() == 2) {
                continue;
            }
            if (userType == 2 && screenSymptomRulesBean.getUserType() == 1) {
                continue;
            }
            //获取规则和规则字段
            List<ScreenSymptomRulesBean.Rules> rules = screenSymptomRulesBean.getRules();
            //规则为空继续下一个
            if (rules.isEmpty()) continue;
            String field = screenSymptomRulesBean.getField();
            PneumoniaItemBean pneumoniaItemBean = new PneumoniaItemBean(field);
            // A rule whose item is already listed is skipped, so switching the same field on twice
            // adds nothing.
            if (pneumoniaItemBeans.contains(pneumoniaItemBean)) continue;
            //循环规则的所有
            for (ScreenSymptomRulesBean.Rules rule : rules) {
                //获取规则字段和规则值
                String fieldRule = rule.getField();
                String valueRule = rule.getValue();
                //规则字段与当前切换的字段及选中值一致时添加该项
                if (fieldRule.equals(key) && valueRule.equals(flag)) {
                    //获取对应的项
                    PneumoniaItemBean item = new PneumoniaItemBean();
                    item.setKey(screenSymptomRulesBean.getField());
                    item.setTitle(screenSymptomRulesBean.getName());
                    item.setTips(screenSymptomRulesBean.getTips());
                    item.setCheck(-1);
                    if (screenSymptomRulesBean.getType() == 1) {
                        item.setType(1);

                    } else if (screenSymptomRulesBean.getType() == 2) {
                        item.setNote("0");
                        item.setLeftName(screenSymptomRulesBean.getFieldParams().get(0).getLabel());
                        item.setRightName(screenSymptomRulesBean.getFieldParams().get(1).getLabel());
                        item.setType(3);
                        item.setCheck(-1);

                    } else if (screenSymptomRulesBean.getType() == 3) {
                        item.setType(2);
                    }

                    //判断是否有superField
                    String superField = rule.getSuperField();
                    // A dependent item goes right after its superField item. insertOffset grows each
                    // time the same superField repeats, which keeps successive items in order:
                    // with the superField at index 3, the first goes to 4 and the next to 5. It
                    // starts again at 1 under another superField. If superField is absent, indexOf
                    // gives -1, so the first such item lands at index 0.
                    if (!StringUtils.isEmpty(superField)) {
                        if (lastSuperField.equals(superField)) {
                            insertOffset++;
                        } else {
                            insertOffset = 1;
                        }
                        lastSuperField = superField;
                        pneumoniaItemBeans.add(pneumoniaItemBeans.indexOf(new PneumoniaItemBean(superField)) + insertOffset, item);
                    } else {
                        pneumoniaItemBeans.add(item);
                    }
                }
            }
        }
    }

    /**
     * An item stays if any one of its conditions holds: the condition's field is listed and its
     * check matches the value, with a check above 0 counting as 1 and 0 or -1 as 0. Conditions on
     * unlisted fields are ignored, so an item whose condition fields are all absent is removed; an
     * item needing A=1 goes once A's check is 0. Rules are handled in table order, so a chain
     * collapses in one call only when dependents come after what they depend on.
     */
    private static void removeByRule(ArrayList<PneumoniaItemBean> pneumoniaItemBeans) {
        for (ScreenSymptomRulesBean rule : screenSymptomRulesList) {
            Iterator<PneumoniaItemBean> iterator = pneumoniaItemBeans.iterator();
            while (iterator.hasNext()) {
                //循环列表中的项
                PneumoniaItemBean item = iterator.next();
                String field = item.getKey();
                if (!rule.getField().equals(field)) continue;
                List<ScreenSymptomRulesBean.Rules> rules = rule.getRules();
                // Items from unconditional rules are never removed here.
                if (rules.isEmpty()) continue;
                boolean isRemove = true;
                for (ScreenSymptomRulesBean.Rules condition : rules) {
                    String fieldRule = condition.getField();
                    String valueRule = condition.getValue();
                    int index = pneumoniaItemBeans.indexOf(new PneumoniaItemBean(fieldRule));
                    if (index < 0) continue;
                    PneumoniaItemBean pneumoniaItemBean = pneumoniaItemBeans.get(index);
                    String state = pneumoniaItemBean.getCheck() > 0 ? "1" : "0";
                    if (state.equals(valueRule)) {
                        isRemove = false;
                        break;
                    }
                }

                if (isRemove) {
                    // Removing through the iterator keeps the loop valid while the list shrinks.
                    iterator.remove();
                }
            }
        }

    }
}
