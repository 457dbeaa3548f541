package cn.talbevan.childmind.model.puzzle;

import java.util.List;

import cn.talbevan.utils.json.JSONBean;

/**
 * The game tool list of a puzzle game: one GameItem per level.
 */
public class GameTool extends JSONBean {
    public List<GameItem> items;
}
