package menu

/** The menu an action mode shows. */
class MenuModel
